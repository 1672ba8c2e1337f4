package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.util.StringUtils;

public class CouponUseBase extends PromotionImpl {

    public ServiceResponse couponpay(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }

            String calc_billid = getParamWithCheck(jsonparam, "calc_billid", false, "");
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
                getCalcConfig().setCouponAllot(getParamWithCheck(jsonparam, "couponallot", false, 0));
            }

            // 卡流水号
            String rownoid = getParamWithCheck(jsonparam, "rownoid", false, "");
            if (!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay()) && !StringUtils.isEmpty(rownoid)) {
                long trans_no = 0;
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
                accnt_no = "0";
            }
            OrderMainBean ordermain = null;

            List<OrderSellPayBean> input_payments = null;

            if (!jsonparam.containsKey("bill_detail") && StringUtils.isEmpty(calc_billid)) {
                return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[] {"bill_detail"});
            }
            if (jsonparam.containsKey("bill_detail")) {
                ordermain = (OrderMainBean) StorageUtils
                        .parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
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

            remain_pay = ordermain.calcRemainderPay();

            JSONArray array = null;

            if (!StringUtils.isEmpty(accnt_no)) {

                if (StringUtils.isEmpty(status)) {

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

                JSONObject paylist = (JSONObject) array.getJSONObject(0);

                OrderSellPayBean sellpay = addCoupon2Payment(session, ordermain, consumers_id, paycode, paylist, payje,
                        rate);

                if (!StringUtils.isEmpty(rownoid)) {
                    sellpay.setRownoid(rownoid);
                }

                if ("4".equalsIgnoreCase(ordermain.getInvoice_type())) {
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
                    if (getCalcConfig().isSameCust() && ordermain.getConsumers_id() != null
                            && !DataUtils.getJsonData(paylist, "cid", false, "").startsWith("Q")
                            && !ordermain.getConsumers_id()
                                    .equalsIgnoreCase(DataUtils.getJsonData(paylist, "cid", false, ""))) {
                        throw new ServiceException("50000",
                                "券码:{0} 不能使用非本账户的券!", new Object[] {accnt_no});
                    }

                    if (!StringUtils.isEmpty(accnt_no) && !"0".equalsIgnoreCase(accnt_no)
                            && DataUtils.getJsonData(paylist, "face_value", true, 0.0) <= 0) {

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

                    return ServiceResponse.buildFailure(session, "50000",
                            "退货交易不支持聚合支付！", new Object[0]);

                } else {

                    List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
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

                        JSONObject paylist = (JSONObject) list.get(i);

                        double balance = getParamWithCheck(paylist, "balance", true, 0.0);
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

                    out = doCombinePayment(out, ordermain, consumers_id, paycode);
                }
            }

            JSONArray pay = new JSONArray();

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

                    if ("05".equalsIgnoreCase(sell.get("paytype").toString()) && sell.getDouble("amount") != 0) {
                        sell.put("rate", PrecisionUtils
                                .doubleConvert(sell.getDouble("money") / sell.getDouble("amount"), 4));
                    }

                }
            }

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
                        removepay(session, json);
                        throw new ServiceException("50000", "逐行处理账户异常:{0}",
                                new Object[] {ex.getMessage()});
                    }
                }
            }

            ordermain.calcRemainderPay();

            JSONObject output = (JSONObject) JSONObject.toJSON(out);
            output.put("sell_payments", pay);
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
}
