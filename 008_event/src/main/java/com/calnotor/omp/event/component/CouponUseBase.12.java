package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.util.StringUtils;

public class CouponUseBase extends PromotionImpl {

    //分摊/摊销
    public List<OrderCopUsesAllotBean> allotcoupon(String calc_billid, long ent_id, String billno, List<OrderSellPayBean> sell_payments) throws Exception {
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
                                    if ("GRANT".equalsIgnoreCase(pop.getPop_policy_group()))
                                        continue;
                                    //券类型相等后 按比例
                                    if (cop_type.equals(pay.getCoptype()) && pop.getDiscount_amount() != 0) {
                                        double zkft = PrecisionUtils.doubleConvert(pay.getMoney() * pop.getDiscount_amount() / all_discount, 2);
                                        all_ftje = PrecisionUtils.add(all_ftje, zkft);

                                        //处理尾差
                                        if (PrecisionUtils.sub(pay.getMoney(), all_ftje) < 0.03) {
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
            ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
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
                OrderSellDetailBean sellitem = (OrderSellDetailBean) ordermain.getSell_details().get(i);
                String md5key = buildItemMD5(sellitem, String.valueOf(session.getEnt_id()), channel_id, saledate);

                CacheUtils.getCacheUtils().deleteData(md5key);
            }

            return ServiceResponse.buildSuccess("OK");
        }

        return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[]{"bill_detail"});
    }

    //cip接口的补偿接口
    public ServiceResponse cpfpayback(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }

            String billno = jsonparam.getString("billno");
            String channel = jsonparam.getString("channel");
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
                    OrderSellPayBean sellpay = (OrderSellPayBean) StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class);
                    sell_payments.add(sellpay);
                }
            }

            ServiceResponse response = ServiceResponse.buildSuccess(null);

            JSONArray accnts = new JSONArray();
            List<OrderSellPayBean> sell_pays = doPayback(session.getEnt_id(), billno, channel, type, corp_id, market, term_no, term_operator, inv_no, sell_payments, accnts);
            JSONObject json = new JSONObject();
            json.put("sell_payments", sell_pays);

            if (jsonparam.containsKey("bill_detail")) {
                OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
                ordermain.setEnt_id(session.getEnt_id());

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
        if (StringUtils.isEmpty(type)) {
            throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"", "type"});
        }

        ServiceResponse resp = null;
        Object obj = null;
        StringBuffer cache_timestamp = new StringBuffer();

        List<OrderSellPayBean> sell_pays = new ArrayList<OrderSellPayBean>();
        // 退货时返回原券
        if ("0".equals(type) || "REPEAT".equalsIgnoreCase(type)) {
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
                        if (json != null) {
                            // 同账户同类型 合并记账
                            boolean exist = false;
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

                for (OrderSellPayBean pay : sell_pays) {
                    //-1 表示尚未取得账户返回的余额和流水号
                    pay.setCoupon_balance(-1.0);
                    pay.setCoupon_trace_seqno(-1L);
                }
            }

            //去掉 VALIDAMT 类的记账数据
            for (int i = 0; i < array.size(); i++) {
                if ("VALIDAMT".equalsIgnoreCase(array.getJSONObject(i).getString("group_id"))) {
                    array.remove(i);
                    i--;
                    continue;
                }
            }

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
}
