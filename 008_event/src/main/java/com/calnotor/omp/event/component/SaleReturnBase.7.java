package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {

    public ServiceResponse affirmreturn(final ServiceSession session, final JSONObject jsonparam) throws Exception {
        // 参数校验
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            // 计算数据缓存ID
            String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
            // 根据参数
            OrderMainBean ordermain = null;
            if (jsonparam.containsKey("bill_detail")) {
                // When bill_detail is present, ent_id always comes from the session. Market is
                // taken from the session only when the bill has none.
                ordermain = (OrderMainBean)StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
                ordermain.setEnt_id(session.getEnt_id());
                if (StringUtils.isEmpty(ordermain.getMarket()) == true && StringUtils.isEmpty(session.getMarket()) == false) {
                    ordermain.setMarket(session.getMarket());
                }
            }
            ServiceResponse response = ServiceResponse.buildSuccess(null);
            // 执行计算过程
            CalcOutputBean out = doAffirmReturn(calc_billid, ordermain, response);
            // A null result leaves the success response with no data.
            if (out != null) {
                response.setData(out.pushPopLose(response));
            }
            return response;
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    public CalcOutputBean doAffirmReturn(String calc_billid, OrderMainBean order, ServiceResponse response) throws Exception {
        StringBuffer cache_timestamp = new StringBuffer();
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] {"", "calc_billid"});
        }
        Object obj = getOrderCacheData(calc_billid, cache_timestamp);
        if (obj == null) {
            throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] {calc_billid});
        }
        OrderMainBean calc_order = (OrderMainBean)obj;
        boolean nokhzk = false;
        // Return mode comes from config unless the order supplies one. A non-numeric value makes
        // Integer.valueOf throw.
        int Return_mode = getCalcConfig().getReturnMode();
        if (order != null && !StringUtils.isEmpty(order.getReturn_mode()))
            Return_mode = Integer.valueOf(order.getReturn_mode());
        if (Return_mode == 1 || Return_mode == 2)
            nokhzk = true;
        if (order != null) {
            calc_order.setOrder_transid(order.getOrder_transid());
            // 扣回订单相关信息需要保持跟原订单一样的数据
            if (!StringUtils.isEmpty(order.getBillno())) {
                // A billno already on the cached order wins over the incoming one, except when it
                // is empty or "0".
                if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
                    calc_order.setBillno(order.getBillno());
                }
                calc_order.setSswr_overage(order.getSswr_overage());
                calc_order.setChange_pay(order.getChange_pay());
                // 校验原订单信息
                if (!StringUtils.isEmpty(order.getChannel())) {
                    AbstractEntityBean.validateBean(order);
                    if (validateOrderMain(calc_order, order) == false) {
                        throw new ServiceException("50000", "[{0}]订单数据与计算数据不匹配! {1}", new Object[] {order.getBillno(),
                                        checkOrderDataDiff(order, calc_order)});
                    }
                }
            }
            if (order.getSell_details() != null && order.getSell_details().size() > 0) {
                validateSellDetails(order.getSell_details());
                for (int i = 0; i < order.getSell_details().size(); i++) {
                    OrderSellDetailBean sellitem = order.getSell_details().get(i);
                    // Incoming rows are matched to cached rows by position. Flag, item code and
                    // qty (4 decimals) must agree. Rows past the cached list's end are appended as
                    // new rows.
                    if (calc_order.getSell_details() != null && i < calc_order.getSell_details().size()) {
                        OrderSellDetailBean item = calc_order.getSell_details().get(i);
                        if (sellitem.getFlag().equals(item.getFlag()) == false || sellitem.getItemcode().equals(item.getItemcode()) == false || PrecisionUtils.doubleCompare(sellitem.getQty(), item.getQty(), 4) != 0) {
                            throw new ServiceException("50000", "[{0}]订单第[{1}]行商品数据({2})与计算数据({3})不匹配!", new Object[] {order.getBillno(),
                                            i + 1, sellitem.getSale_amount(), item.getSale_amount()});
                        }
                        // 订单明细的优惠券使用
                        if (sellitem.getCoupon_uses() != null && sellitem.getCoupon_uses().size() > 0) {
                            item.setCoupon_uses(sellitem.getCoupon_uses());
                        }
                        // 外部传入的pop_details减免项,合并到已有记录的pop_details
                        if (sellitem.getPop_details() != null && sellitem.getPop_details().size() > 0) {
                            List<OrderSellPopBean> pop_list = null;
                            pop_list = item.getPop_details();
                            for (int k = 0; k < sellitem.getPop_details().size(); k++) {
                                OrderSellPopBean pop = sellitem.getPop_details().get(k);
                                // 只作用于GRANT、GRANTSY和AEONGRANTYH
                                if ("GRANT".equals(pop.getPop_policy_group()) || "GRANTSY".equals(pop.getPop_policy_group()) || "AEONGRANTYH".equalsIgnoreCase(pop.getPop_policy_group())) {
                                    boolean isexist = false;
                                    for (OrderSellPopBean sellpop : pop_list) {
                                        if (StringUtils.isEmpty(pop.getPop_policy_group()) == false && pop.getPop_policy_group().equals(sellpop.getPop_policy_group())) {// 当前团体
                                            if (StringUtils.isEmpty(pop.getPop_policy_type()) == false && pop.getPop_policy_type().equals(sellpop.getPop_policy_type())) {// 当前子团体类型
                                                if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), sellpop.getDiscount_amount(), 2) == 0) {// 当前金额
                                                    isexist = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (isexist == false) {
                                        pop_list.add(pop);
                                    }
                                }
                            }
                            item.setPop_details(pop_list);
                        }
                    }
                    else {
                        List<OrderSellDetailBean> items = calc_order.getSell_details();
                        items.add(sellitem);
                    }
                }
            }
            // 订单支付点钞对冲
            if (order.getSell_payments() != null && order.getSell_payments().size() > 0) {
                validateSellPayments(order.getSell_payments());
                // 计算之前
                for (OrderSellPayBean pay : order.getSell_payments()) {
                    if ("3".equals(pay.getFlag())) {
                        if (pay.getPaytype().equals(pay.getPaycode()) == false) {// 卡找补
                            pay.setRemain_charge(Math.abs(pay.getMoney()));
                            if (pay.getRate() <= 0) {
                                // When no rate is given it is derived from money over amount to 6
                                // decimals. For example, money 50 on amount 100 gives 0.5. A zero
                                // amount would produce an infinite or NaN rate.
                                pay.setRate(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getAmount(), 6));
                            }
                        }
                    }
                }
                // Each non-change payment uses up change rows with the same paycode, in list
                // order, until its money is exhausted. What is left is stored as that payment's
                // remain_charge.
                for (OrderSellPayBean pay : order.getSell_payments()) {
                    if ("3".equals(pay.getFlag())) {
                        continue;
                    }
                    double saleje = pay.getMoney();// 订单金额
                    for (OrderSellPayBean p1 : order.getSell_payments()) {
                        if (!"3".equalsIgnoreCase(p1.getFlag()))
                            continue;
                        if (p1.getPaytype().equals(p1.getPaycode()))
                            continue;
                        if (!p1.getPaycode().equalsIgnoreCase(pay.getPaycode()))
                            continue; // 不是同一种支付
                        if (p1.getRemain_charge() <= 0.0)
                            continue; // 不存在找补了
                        // Remaining change is stored in the card's currency. Dividing by the rate
                        // gives the order-amount equivalent. For example, 30 change at rate 0.5
                        // cancels 60 of sale money.
                        double amount = PrecisionUtils.doubleConvert(p1.getRemain_charge() / p1.getRate());// 计算找补折券金额
                        if (PrecisionUtils.doubleCompare(saleje, amount, 2) >= 0) {// 卡全找补都被冲掉,
                            p1.setRemain_charge(0.0);
                            saleje = PrecisionUtils.doubleConvert(saleje - amount);// 剩余冲的金额
                        }
                        else { // 卡部分找补被冲掉,卡的找补还有
                            // This is partial offset. The unused order amount is converted back to
                            // card currency. For example, 60 equivalent against 40 of sale at rate
                            // 0.5 leaves (60-40)*0.5 = 10 change.
                            amount = PrecisionUtils.doubleConvert((amount - saleje) * p1.getRate());// 找补还剩余金额
                            p1.setRemain_charge(amount);
                            saleje = 0.0;
                        }
                        if (saleje <= 0)
                            break;
                    }
                    pay.setRemain_charge(saleje);// 冲减后的金额
                }

                calc_order.setSell_payments(order.getSell_payments());
                if (calc_order.getSell_payments() != null) {
                    for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                        OrderSellDetailBean item = calc_order.getSell_details().get(i);
                        List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
                        if (uses != null) {
                            // Coupon uses whose payment row no longer exists in the incoming
                            // payments are dropped. Matching is by rownoid when set, else by
                            // pay_rowno. j-- compensates for the removal.
                            for (int j = 0; j < uses.size(); j++) {
                                boolean exist = false;
                                OrderCopUsesAllotBean use = uses.get(j);
                                for (int m = 0; m < calc_order.getSell_payments().size(); m++) {
                                    OrderSellPayBean pay = calc_order.getSell_payments().get(m);
                                    if (StringUtils.isEmpty(use.getRownoid())) {
                                        if (use.getPay_rowno() == pay.getRowno()) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                    else {
                                        if (use.getRownoid().equals(pay.getRownoid())) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                }
                                if (exist == false) {
                                    uses.remove(j);
                                    j--;
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is checked after merging, so a billno supplied by the incoming order can satisfy
        // it.
        if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
            throw new ServiceException("10000", "[{0}] 计算数据的订单号无效!", new Object[] {calc_billid});
        }
        if ("4".equals(calc_order.getInvoice_type()) && StringUtils.isEmpty(calc_order.getOriginal_billno())) {
            throw new ServiceException("50000", "退货订单必须指定原销售单号!", new Object[] {});
        }
        // Any positive remaining amount after merging payments rejects the return as underpaid.
        calc_order.calcRemainderPay();
        if (calc_order.getRemain_pay() > 0) {
            throw new ServiceException("50000", "[{0}]订单数据不完整,支付不足!", new Object[] {calc_order.getBillno()});
        }
        // 检查订单是否已经存在
        OrderSaveService ordersave = (OrderSaveService)SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
        // Rejects duplicates before any cache rewrite or account call happens.
        if (ordersave.checkOrderExist(calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getMarket())) {
            throw new ServiceException("99999", "[{0}]订单已存在,不能重复记账!", new Object[] {calc_order.getBillno()});
        }
        if (order != null) {
            if (order.getSell_payments() != null) { // 排除非正常付款对冲的元素, 清除KHTK项
                Map<String, EventCalcItemGroup> itemmap = null;
                OrderSellPayBean sytkpay = null;
                List<OrderSellPayBean> orderpays = calc_order.getSell_payments();
                for (int n = 0; n < orderpays.size(); n++) {
                    OrderSellPayBean pay = orderpays.get(n);
                    // 寻找可接受顾客退款的系统支付
                    if ("3".equals(pay.getFlag()) == false && sytkpay == null && !"KHTK".equalsIgnoreCase(pay.getPaytype()) && !"02".equalsIgnoreCase(pay.getCoupon_group()) && !"01".equalsIgnoreCase(pay.getCoupon_group()))
                        sytkpay = pay;
                    EventCalcItemGroup itemgroup = null;
                    double je = 0;
                    for (int k = 0; k < calc_order.getSell_details().size(); k++) {
                        OrderSellDetailBean item = calc_order.getSell_details().get(k);
                        List<OrderCopUsesAllotBean> us = item.getCoupon_uses();
                        if (us == null || us.size() <= 0)
                            continue;
                        if (StringUtils.isEmpty(pay.getRownoid())) {
                            for (OrderCopUsesAllotBean u : us) {
                                if (u.getPay_rowno() == pay.getRowno()) {
                                    je = PrecisionUtils.doubleConvert(je + u.getAmount());
                                }
                            }
                        }
                        else {
                            for (OrderCopUsesAllotBean u : us) {
                                // 付款行号相等
                                if (nvl(u.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
                                    je = PrecisionUtils.doubleConvert(je + u.getAmount());
                                }
                            }
                        }
                    }
                    // Coupon-use allotment already matching money minus overage is left alone, and
                    // its uses are only tagged with the paycode. Otherwise the uses are deleted
                    // and reallocated.
                    if (PrecisionUtils.doubleCompare(je, pay.getMoney() - pay.getOverage(), 2) != 0) {
                        itemgroup = getAllotUseItemGroup(calc_order, pay, true);// 将付款行收款项数据从使用券中删除
                        // Payments whose net money rounds to zero skip reallocation. Their
                        // allotment has already been removed by the call above.
                        if (!(PrecisionUtils.doubleCompare(Math.abs(pay.getMoney() - pay.getOverage()), 0, 2) <= 0.001)) {
                            // 优先使用券和当前付款行的分组一样
                            // 规则1：券和付款方式一样
                            // 规则2：券具有按排除类型赠送的特性
                            String paykey = pay.getCoupon_group() + "-" + pay.getCoptype();
                            if (itemmap == null)
                                itemmap = new HashMap<String, EventCalcItemGroup>();
                            // The first non-empty item group seen for a coupon_group-coptype key
                            // is reused by later payments of that key whose own group is empty.
                            // Failing that, every item is eligible.
                            if (itemgroup.getItemsCount() > 0) {
                                if (itemmap.containsKey(paykey) == false)
                                    itemmap.put(paykey, itemgroup);
                            }
                            else {
                                if (itemmap.containsKey(paykey)) {
                                    itemgroup = itemmap.get(paykey);
                                }
                                else {
                                    // 所有项目均可用
                                    itemgroup = getAllotAllItemGroup(calc_order);
                                }
                            }
                            // 如果当前付款项为原券付款的话，则需要把优惠分摊到各种支付方式中去

                            if ("KHTK".equalsIgnoreCase(pay.getPaycode())) {
                                List<OrderSellPayBean> khtkpays = new ArrayList<OrderSellPayBean>();
                                // 把当前及其后的付款都移出,逐笔退给顾客
                                for (; n < orderpays.size(); n++) {
                                    khtkpays.add(orderpays.get(n));
                                    orderpays.remove(n);
                                    n--;
                                }
                                // Each removed payment is refunded through coupon group 02 first,
                                // then 03, then the first plain system payment found earlier. If
                                // none was found, the SYTK code is used. The sytkpay search only
                                // covered rows before the KHTK row.
                                for (OrderSellPayBean tkpay : khtkpays) {
                                    // 先按02组退回，再按03组退回，最后退回系统支付
                                    OrderSellPayBean khpay = createReturnKHPay(tkpay.getPaytype(), tkpay.getPayname(), tkpay.getPaymemo(), Math.abs(tkpay.getMoney()));
                                    khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
                                    // 还有剩余则按03组退回
                                    if (khpay.getMoney() > 0) {
                                        khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                                    }
                                    // 还有剩余则退回系统支付
                                    if (khpay.getMoney() > 0) {
                                        String paycode = "SYTK"; // 找不到系统收款默认值
                                        if (sytkpay != null)
                                            paycode = sytkpay.getPaycode(); // 使用找到的第一笔系统支付
                                        this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                                    }
                                }
                                break;
                            }
                            else {
                                this.allotReturnKHPay(pay, itemgroup);
                                // A payment whose amount rounds to zero after allotment is kept
                                // but marked as an ignored row.
                                if (PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0, 2) == 0) {
                                    pay.setPaymemo("忽略项");
                                }
                            }
                        }
                    }
                    else {
                        itemgroup = getAllotUseItemGroup(calc_order, pay, false);
                    }
                }
            }
            // The merged order is written back under the same id with the timestamp read earlier.
            // An empty result means the write failed.
            calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);// 再次写缓存
            if (StringUtils.isEmpty(calc_billid))
                throw new ServiceException("10000", "扣回计算数据缓存失败!", new Object[] {});
        }
        boolean exist_accnt = false;
        if (calc_order.getSell_payments() != null) {
            for (OrderSellPayBean pay : calc_order.getSell_payments()) {
                if (CouponUseImpl.isAccountPayment(pay)) {
                    exist_accnt = true;
                    break;
                }
            }
        }
        // 标记是否需要加锁,已处理过的交易按重复处理
        boolean needlock = true;
        // 券和账务处理
        CouponUseImpl accntuse = CouponUseImpl.getInstance();
        if (exist_accnt) {
            JSONObject param = new JSONObject();
            param.put("channel_id", calc_order.getChannel());
            param.put("orderno", calc_order.getBillno());
            param.put("op", "01,04,15");
            String paramstr = param.toJSONString();
            ServiceResponse resp = AccntAccessImpl.getInstance().checkorderopexists(calc_order.getEnt_id(), paramstr);
            JSONObject json = (JSONObject)resp.getData();
            // If the account service already has ops 01/04/15 for this order, consumption is sent
            // as REPEAT and not as a locked transaction.
            if (json != null && json.containsKey("isexist") && "Y".equalsIgnoreCase(json.getString("isexist"))) {
                needlock = false;
                getLogger().info("AffirmReturn CheckOrderOPExist is already exist, consume repeat!");
            }
            accntuse.doReverse(calc_order, resp);
        }
        // 消费
        String transtype = "0";
        if (!StringUtils.isEmpty(calc_order.getOrder_transid()))
            transtype = transtype + "|" + calc_order.getOrder_transid();
        JSONArray accnts = new JSONArray();
        accntuse.doConsumeByReturn(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(), needlock ? transtype : "REPEAT", calc_order.getSell_payments(), null, accnts);
        CalcOutputBean output = new CalcOutputBean();
        output.setCalc_billid(calc_billid);
        output.setBill_detail(calc_order.clearCalcCacheData());
        // 有账户类活动数据时写入缓存
        if (!StringUtils.isEmpty(accnts) && accnts.size() > 0) {
            // Account-activity results are kept for an hour under the calc id plus "-GAINS".
            CacheUtils.getCacheUtils().putData(calc_billid.concat("-GAINS"), accnts, 3600);
        }
        return output;
    }

    protected EventCalcItemGroup getAllotUseItemGroup(OrderMainBean calc_order, OrderSellPayBean pay, boolean deluse) {
        EventCalcItemGroup itemgroup = new EventCalcItemGroup();
        itemgroup.setOrder(calc_order);
        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sg = calc_order.getSell_details().get(i);
            // Rows flagged poptag Y never join the group, even when they carry matching uses.
            if ("Y".equals(sg.getPoptag()))
                continue; // 优惠的商品不可参与使用券小计
            List<OrderCopUsesAllotBean> uses = sg.getCoupon_uses();
            if (uses != null) {
                boolean exist = false;
                for (int j = 0; j < uses.size(); j++) {
                    OrderCopUsesAllotBean use = uses.get(j);
                    if (StringUtils.isEmpty(pay.getRownoid())) {
                        if (use.getPay_rowno() == pay.getRowno()) {
                            use.setPay_code(pay.getPaycode());
                            if (deluse) {
                                uses.remove(j);
                                j--;
                            }
                            exist = true;
                        }
                    }
                    else {
                        // A null rownoid on either side gets its own unique id, so a use with no
                        // rownoid never matches a payment that has a rownoid.
                        if (nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
                            use.setPay_code(pay.getPaycode());
                            if (deluse) {
                                uses.remove(j);
                                j--;
                            }
                            exist = true;
                        }
                    }
                }
                // The item's available amount is its sale amount minus what other payments already
                // allotted. For example, sale 100 with 30 allotted elsewhere adds 70 to hjcjj.
                if (exist) {
                    Double yftje = 0.0;
                    Double wftje = 0.0;
                    for (int j = 0; j < uses.size(); j++) {
                        OrderCopUsesAllotBean use = uses.get(j);
                        if (StringUtils.isEmpty(pay.getRownoid())) {
                            if (use.getPay_rowno() != pay.getRowno()) {
                                yftje = PrecisionUtils.add(yftje, use.getAmount());
                            }
                        }
                        else {
                            if (nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID()))) == false)
                                yftje = PrecisionUtils.add(yftje, use.getAmount());
                        }
                    }
                    wftje = PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount() - yftje);
                    itemgroup.addItems(-1, i, 0, wftje);
                    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + wftje));
                }
            }
        }
        return itemgroup;
    }

    private OrderSellPayBean getMatchSalePay(OrderMainBean calc_order, OrderCopUsesAllotBean use) {
        if (calc_order.getSell_payments() == null || calc_order.getSell_payments().size() <= 0)
            return null;
        for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
            // Matches by rownoid only, ignoring case. Payments without a rownoid are skipped.
            if (calc_order.getSell_payments().get(i).getRownoid() != null && calc_order.getSell_payments().get(i).getRownoid().equalsIgnoreCase(use.getRownoid()))
                return calc_order.getSell_payments().get(i);
        }
        return null;
    }

}
