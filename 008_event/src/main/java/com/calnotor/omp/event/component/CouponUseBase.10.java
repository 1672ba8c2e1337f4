package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Base for coupon-use scenes: removes payment rows from a cached order, reverses single-coupon
 * account holds, and decides whether coupon-use rules must be matched again.
 */
public class CouponUseBase extends PromotionImpl {

    /**
     * Removes the payment rows listed in "rownoid" (comma separated) from the cached order,
     * re-numbers the rest and writes the order back. Ids starting with "OMP:CBT:" are cache keys
     * for a batch of payment rows, not row ids.
     */
    public ServiceResponse removepay(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 检查参数
        checkPara(session, jsonparam);

        // 获取活动计算相关参数
        String calc_billid = getParamWithCheck(jsonparam, "calc_billid", true, "");
        String channel_id = getParamWithCheck(jsonparam, "channel_id", false, "");
        String rownoid = getParamWithCheck(jsonparam, "rownoid", true, "");
        String[] rownoids = rownoid.split(",");
        // With force set, a failed account reversal is only logged and the rows are still removed
        // from the order.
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
        // Any scene other than empty or "REVERSE-END" means another process holds the order, so
        // removal is refused rather than racing it.
        if (!StringUtils.isEmpty(flag) && !flag.toString().equalsIgnoreCase("REVERSE-END")) {
            throw new ServiceException("10000", "[{0}]订单已有[{1}]进程执行中,请稍后重试!", calc_order.getBillno(), flag);
        }

        // This check runs over every requested row before anything changes, so one gain-type (DK)
        // row rejects the whole request with no partial removal.
        if (calc_order.getSell_payments() != null) {
            for (String rowno_id : rownoids) {
                for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                    OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                    if (!rowno_id.equalsIgnoreCase(pay.getRownoid())) {
                        continue;
                    }
                    //DK赠送
                    if (PromotionImpl.isGainPayDetail(pay)) {
                        throw new ServiceException("50000", "[{0}]支付行的paytype为DK，不允许删除!", rowno_id);
                    }

                }
            }
        }

        //批量单卡单用处理
        if (!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay()) && "1".equals(calc_order.getInvoice_type())) {
            // Single-coupon reversal applies only when the config lists paycodes and the invoice
            // type is "1"; other orders skip straight to row removal.
            String[] matchcodes = getCalcConfig().getSinglecouponpay().split(",");
            JSONArray acc_array = new JSONArray();
            for (String rowno_id : rownoids) {
                // A batch key expands to the rows stored under it. Each matching account payment
                // is queued for reversal once per matching row.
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

                            // Assumes sell_payments is not null whenever a batch key hits the
                            // cache; a null list throws here.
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
                    // Batch keys never fall through to the plain row-id match below.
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
                // All queued rows are reversed in one account call, so they succeed or fail
                // together. This happens before the order is changed, so a non-forced failure
                // leaves the cached order untouched.
                try {
                    JSONObject json = new JSONObject();
                    // The request's channel takes priority, and the order's channel is used only
                    // when none was passed.
                    json.put("channel_id", StringUtils.isEmpty(channel_id) ? calc_order.getChannel() : channel_id);
                    json.put("cust_accnt_reverses", acc_array);
                    String paramstr = json.toJSONString();
                    AccntAccessImpl.getInstance().reverse(session.getEnt_id(), paramstr);
                } catch (Exception ex) {
                    getLogger().error(ex.getMessage(), ex);
                    if (!force) {
                        throw new ServiceException("10000", "逐行处理账户异常:{0}", ex.getMessage());
                    }
                }
            }
        }

        for (String rowno_id : rownoids) {

            // Rows from a batch are removed whether or not they are account payments. The batch
            // cache entry is deleted only after its rows are gone, so a missing entry removes
            // nothing.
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
                                // Allocation, promotion detail and rule reset must run while the
                                // row is still in the list, because they are keyed by that pay
                                // row.
                                resetRuleRecalc(calc_order, pay);

                                // 删除支付行
                                calc_order.getSell_payments().remove(i--);
                            }
                        }
                    }
                    CacheUtils.getCacheUtils().deleteData(rowno_id);
                }
                continue;
            }

            if (!StringUtils.isEmpty(calc_order.getSell_payments())) {
                for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                    OrderSellPayBean pay = calc_order.getSell_payments().get(i);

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
            // After removal, rowno is re-packed to 1..n, for example rows 1,3,4 become 1,2,3.
            // Coupon uses that point at a surviving rownoid get the new pay_rowno so item details
            // stay aligned.
            for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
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
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("10000", "订单计算数据缓存失败!");
        }

        // 返回数据
        if ("Y".equalsIgnoreCase(session.getDebug_status())) {
            return ServiceResponse.buildSuccess(calc_order);
        } else {
            return ServiceResponse.buildSuccess(null);
        }
    }

    // 账户查询返回卡券合并
    private JSONArray combineAccntArray(JSONArray array, OrderMainBean calc_order, String channel_id, String market) throws Exception {
        // Zero or one entry is returned as is, without scope filtering.
        if (array == null || array.size() <= 1) {
            return array;
        }

        JSONArray result = new JSONArray();
        Map<String, JSONObject> map = new HashMap<>();

        // Explicit market and channel arguments override the order's own. With no order either,
        // the value is "", which matches only an empty src value.
        String order_market = StringUtils.isEmpty(market) ? (calc_order == null ? "" : calc_order.getMarket()) : market;
        String order_channel_id = StringUtils.isEmpty(channel_id) ? (calc_order == null ? "" : calc_order.getChannel()) : channel_id;

        for (int i = 0; i < array.size(); i++) {

            // 金额券不合并
            if (DataUtils.getJsonData(array.getJSONObject(i), "face_value", true, 0D) != 0D) {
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
                List<OrderSellDetailBean> sells = calc_order.getSell_details();
                if (sells.size() > 0 && !src_tenant_code.equalsIgnoreCase(sells.get(0).getGz())) {
                    continue;
                }
            }

            // The first coupon of a type becomes the merged entry itself, so the source JSON
            // object is changed in place. Balances add at 2 decimals, for example 10.005 + 0 gives
            // 10.01 or 10.0 depending on PrecisionUtils rounding.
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
            // Merged entries follow the filtered amount coupons, in HashMap order, which is not
            // the input order.
            for (Map.Entry entry : map.entrySet()) {
                result.add(((JSONObject) entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Appends one payment row, recalculates the amounts due, paid and change, and caches a clone
     * with no timestamp.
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
                // n counts groups, not rules, because of the break, so duplicate rules in one
                // group cannot satisfy several groups.
                if (n >= policygroups.length) {
                    ret = false;
                }
            }
        } else if (!sellitem.isFinduserule()) {
            ret = true;
        }
        return ret;
    }
}
