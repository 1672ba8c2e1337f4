package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Builds the coupon/account usage view for an order: loads member accounts, attaches coupon use
 * rules to items, runs promotion calculation and caches the calculated order under a bill id.
 */
public class CouponUseBase extends PromotionImpl {
    /**
     * Returns an empty output when no member accounts are found. Any exception while loading
     * accounts is rethrown as ServiceException code 10000.
     */
    public CalcOutputBean doGet(String calc_billid,long ent_id,String channel_id,String consumers_id, String coupon_group, String coupon_type, String accnt_no,
                                String paycode, String status, List<OrderSellPayBean> sell_payments, OrderMainBean ordermain, boolean includeBenefits, boolean isDistinct, boolean balanceFaceMode,String mana_unit,String market) throws Exception {

        // Normalises the incoming payments before anything else reads them. Row numbers restart at
        // 1 on every call, and a missing rownoid gets a fresh unique id so that later DK merging
        // can match payments by rownoid.
        if (sell_payments!=null && sell_payments.size()>0) {
            int rowno = 1;
            for(OrderSellPayBean sellpay : sell_payments) {
                sellpay.setRowno(rowno++);
                if(StringUtils.isEmpty(sellpay.getRownoid())) {
                    sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                }
                // A missing rate is derived as money/amount to six places. For example, money 50
                // over amount 100 gives 0.5. When amount is zero or money is negative, it falls
                // back to 1.0, which also avoids division by zero.
                if(sellpay.getRate()<=0.0) {
                    if(sellpay.getAmount()>0.0 && sellpay.getMoney()>=0.0) {
                        sellpay.setRate(PrecisionUtils.doubleConvert((sellpay.getMoney()/sellpay.getAmount()),6));
                    }else {
                        sellpay.setRate(1.0);
                    }
                }

                //05券组：金额与实付金额均大于零时,金额清零
                if ("05".equals(sellpay.getCoupon_group())) {
                    // Both values are compared at two decimals, so values below 0.005 count as
                    // zero and leave money unchanged.
                    if(PrecisionUtils.doubleCompare(sellpay.getMoney(), 0,2)>0 && PrecisionUtils.doubleCompare(sellpay.getPaymoney(),0,2)>0){
                        sellpay.setMoney(0.0);
                    }
                }

                // Validation runs after the defaults are filled in, so the derived rate and
                // rownoid are validated too.
                AbstractEntityBean.validateBean(sellpay);
            }
        }

        CalcOutputBean output = new CalcOutputBean();

        //查找缓存的订单停留数据
        OrderMainBean calc_order = null;
        // Receives the cache timestamp read together with the cached order and is passed back when
        // saving, so both calls must share this buffer.
        StringBuffer cache_timestamp = new StringBuffer();

        // The cached order is used only when a bill id is given and the invoice type is "1".
        // Otherwise the input order is used as is.
        if (!StringUtils.isEmpty(ordermain)) {
            if (StringUtils.isEmpty(calc_billid) || !"1".equalsIgnoreCase(ordermain.getInvoice_type())) {
                //未发起计算,以输入的订单结构为基础
                calc_order = ordermain;
            } else {
                //使用已经缓存的订单计算数据
                Object obj = null;
                obj = getOrderCacheData(calc_billid, cache_timestamp);
                if (obj == null) {
                    throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
                } else {
                    //参数中过滤掉商品明细结构，只使用付款方式
                    calc_order = (OrderMainBean) obj;
                    // Only payments and per-row coupon uses come from the input. Items, prices and
                    // rules stay those of the cached order, and rows are matched by index.
                    calc_order.setSell_payments(ordermain.getSell_payments());

                    //附加使用电子券信息到关联商品上
                    for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                        // Guards against an input order with fewer detail rows than the cached
                        // one. Empty or null coupon_uses never overwrite the cached value.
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
            // With no order given, a bill id is mandatory for any calculation. Without one,
            // calc_order stays null and only the account list is returned.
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
        // The literal paycode "DEBUG" is not a real filter. It is cleared and only turns off
        // clearInvalidUseRule at the end.
        if ("DEBUG".equalsIgnoreCase(paycode)) {
            debug_status = true;
            paycode = null;
        }

        if (StringUtils.isEmpty(consumers_id) && calc_order != null) {
            consumers_id = calc_order.getConsumers_id();
        }

        //寻找会员账户数据
        if (!StringUtils.isEmpty(consumers_id)) {
            try {
                boolean isReturnBack = false;
                // A non-sale invoice that refers to an original bill is treated as a return, and
                // the status defaults to "5" only when the caller gave none.
                if (calc_order != null && !"1".equals(calc_order.getInvoice_type())
                        && !StringUtils.isEmpty(calc_order.getOriginal_billno())) {
                    isReturnBack = true;
                    if (StringUtils.isEmpty(status)) {
                        status = "5";
                    }
                }

                if (StringUtils.isEmpty(channel_id) && calc_order != null) {
                    channel_id = calc_order.getChannel();
                }

                if (StringUtils.isEmpty(mana_unit) && calc_order != null) {
                    mana_unit = calc_order.getMana_unit();
                }

                if (StringUtils.isEmpty(market) && calc_order != null) {
                    market = calc_order.getMarket();
                }

                JSONArray array = getAccountUseDetail(calc_order,ent_id,channel_id, consumers_id, coupon_group, coupon_type, accnt_no,
                        paycode, null, status,mana_unit,market);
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

                    // Merges duplicates. Accounts without face value that share group, type, mode,
                    // scope and event add their balances into one entry. With isDistinct, the
                    // first entry of a given group/type/mode is kept and later ones are dropped
                    // without merging.
                    boolean exist = false;
                    for (CalcOutputCouponUsesBean use : use_list) {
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
                            exist = true;
                            break;
                        }
                    }

                    //检查已经支付的付款方式是否已经存在该优惠账户
                    if (sell_payments != null && sell_payments.size() > 0 && !copuse.getAccount().equals("0") &&
                            copuse.getCoupon_group() != null && copuse.getCoupon_type() != null) {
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
                getLogger().error(ex.getMessage(), ex);
                throw new ServiceException("10000", "查找会员账户失败:{0}", new Object[]{ex.getMessage()});
            }
        }

        if (calc_order == null) {
            return output;
        }

        //检查当前使用的会员账户是否有符合条件的权益券
        boolean haveBenefit = false;
        // A benefit is a group "05" coupon in mode "0". Its presence changes the rule groups
        // searched and triggers the trial calculation below.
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
            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                if (!isJoinPromotion(sellitem)) {
                    continue;
                }

                String[] policygroups = null;

                //当前单据存在专区活动不能再使用PROMOTION活动
                if (!isOnlyUseItem(calc_order, sellitem) && isSpecialItem(calc_order, sellitem)) {
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
                } else {
                    // Shared PROMOTION rules are allowed only on a first calculation without a
                    // bill id.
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
                // Re-reads the cached order so the trial below runs on calc_order while the cached
                // copy stays untouched. The same timestamp buffer is reused.
                order_cache = (OrderMainBean) obj;
            }

            //构筑联营权益使用计算场景
            output.setCalc_scene("COLLECT");

            // Mode "B" is set for the trial calculation only. Later calculation reuses the same
            // output object.
            String calc_mode = "B";
            output.setCalc_result(calc_mode);
            output.setCalc_mode(calc_mode);

            //保存规则内的付款方式
            List<OrderSellPayBean> oldpays = calc_order.getSell_payments();

            //附加虚拟使用信息
            calc_order.setSell_payments(new ArrayList<OrderSellPayBean>());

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
                if ("0".equals(use.getMode()) && "05".equals(use.getCoupon_group())) {
                    boolean have = false;
                    for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                        OrderSellDetailBean sg = calc_order.getSell_details().get(i);

                        List<OrderSellPopBean> pops = sg.getPop_details();
                        if (pops == null) {
                            continue;
                        }

                        for (OrderSellPopBean pop : pops) {
                            // A benefit counts as applicable only when some mode "0" pop detail
                            // maps to its coupon type.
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

                    // Mode 0 means usable, mode 1 means applicable but blocked by another coupon
                    // already paid, and mode 2 means not applicable at all.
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
                // Rules are copied by row index, so the cached order must have at least as many
                // detail rows as calc_order.
                for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                    OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                    order_cache.getSell_details().get(i).setPop_rules(sellitem.getPop_rules());
                }
                calc_order = order_cache;
            }
        }

        //整理可用的优惠券,并进行电子券策略匹配
        output.setCalc_scene("USERULE");

        if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
            //退单重新触发分摊
            output.setBack_recalc("BACK");
        }

        //保留原会员消费者扣款
        List<OrderSellPayBean> old_pays = calc_order.getSell_payments();

        // DK deduction payments held on the order are added to the caller's payments when that
        // rownoid is missing, so deductions survive the replacement on the next line.
        if (old_pays != null && old_pays.size() > 0) {
            for (OrderSellPayBean p : old_pays) {
                //补充扣款(给没有扣信息的付款补充上去,回递给计算)
                if (!"DK".equals(p.getCoptype())) {
                    continue;
                }

                boolean exist = false;
                for (int i = 0; sell_payments != null && i < sell_payments.size(); i++) {
                    // Assumes every DK payment on the order has a non-null rownoid.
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

        calc_order.setSell_payments(sell_payments);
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
            clearInvalidUseRule(calc_order, output.getCoupon_uses(), accnt_no);
        }

        //保存计算缓存数据
        calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("10000", "订单用券数据缓存失败!", new Object[0]);
        }

        output.setCalc_billid(calc_billid);
        output.setBill_detail(calc_order.clearCalcCacheData());

        //预付卡账户以缓存键替代卡号
        if (balanceFaceMode && !StringUtils.isEmpty(output.getCoupon_uses())) {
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
                            // A non-DK payment of the same group and type means the card is
                            // already used in full, so available becomes 0. DK amounts are summed
                            // and reduce the usable face value instead.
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
                    // Example: balance 100 with 30 already deducted gives 70, and available
                    // becomes min(70, available). A negative result is clamped to 0.
                    dkje = PrecisionUtils.doubleConvert(copuse.getBalance() - dkje, 2);
                    if (dkje < 0.0) {
                        //预计最大可用金额小于零,重置为零处理
                        dkje = 0.0;
                    }

                    //重新修正获取可用预付卡账户最大额度
                    copuse.setAvailable(Math.min(dkje, copuse.getAvailable()));
                }

                if (found) {
                    copuse.setAvailable(0.0);
                } else {
                    // The entry is cached for 1800 seconds, and the cache key replaces the
                    // account, so a caller has to use it within that time.
                    String cache_key = CacheUtils.getCacheUtils().putDataPrefix("OMP:USE:", copuse,
                            1800);
                    copuse.setAccount(cache_key);
                }
            }
        }
        return output;
    }

    /**
     * Scans from the last payment backwards. A group "05" payment found after (earlier than) a
     * non-05 coupon payment blocks benefits. Empty or null pays allow them.
     */
    private boolean checkBenefitsCouponAllow(List<OrderSellPayBean> pays) {
        if (pays != null && pays.size() > 0) {
            boolean allow = true;
            boolean exist = false;

            //从最后一个元素倒着检查
            for (int i = pays.size() - 1; i >= 0; i--) {
                OrderSellPayBean p = pays.get(i);

                if (StringUtils.isEmpty(p.getCoupon_group())) {
                    continue;
                }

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
     * Removes COUPONUSE/POINTUSE pop rules that are not tied to a coupon still paid on the order,
     * to a policy in mode "0", or to one of the listed accounts when accnt_no is given. It also
     * clears use_maxje on every item.
     */
    public void clearInvalidUseRule(OrderMainBean order, List<CalcOutputCouponUsesBean> coupon_uses, String accnt_no) {
        Map<String, Double> keepcop = null;

        if (order.getSell_payments() != null) {
            keepcop = new HashMap<String, Double>();

            for (OrderSellPayBean pay : order.getSell_payments()) {
                if (StringUtils.isEmpty(pay.getConsumers_id()) ||
                        StringUtils.isEmpty(pay.getCoupon_group()) || StringUtils.isEmpty(pay.getCoptype())) {
                    continue;
                }
                String key = pay.getCoupon_group() + "-" + pay.getCoptype();
                // The key is group-type, and later payments of the same key overwrite the money
                // value. Only the key is used below.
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

                        // use_maxje values are assumed to have the form "amount,eventid-policyid".
                        // A value without a comma throws ArrayIndexOutOfBoundsException.
                        String[] ss = sellitem.getUse_maxje().get(key).split(",");
                        //取得规则ID;
                        String rulekey = ss[1];
                        userulemap.put(rulekey, ss[0]);
                    }
                }
            }

            // Cleared after reading, so every item loses its use_maxje even when it has no pop
            // details.
            sellitem.setUse_maxje(null);

            List<OrderSellPopBean> pops = sellitem.getPop_details();
            if (pops == null) {
                continue;
            }

            for (int i = 0; i < pops.size(); i++) {
                String group = pops.get(i).getPop_policy_group();
                if (!"COUPONUSE".equalsIgnoreCase(group) && !"POINTUSE".equalsIgnoreCase(group)) {
                    continue;
                }

                //需要保留的使用规则-
                boolean keep = false;
                String rulekey = pops.get(i).getPop_event_id() + "-" + pops.get(i).getPop_policy_id();
                if (userulemap != null && userulemap.containsKey(rulekey)) {
                    //匹配原电子券-规则策略
                    keep = true;
                }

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
                    // Removing shifts later elements down, so the index steps back to avoid
                    // skipping the next rule.
                    pops.remove(i);
                    i--;
                }
            }
        }
    }
}
