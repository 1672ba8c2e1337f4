/*
 * Builds a mall order from flat JSON request fields and sends it to the inherited pricing call.
 * Both working entry points follow the same pipeline. checkPara validates the input, initOrderMain
 * builds the header, initOrderDetailSingle adds one detail row priced from the header's ought_pay,
 * and initOrderPay attaches the payment rows. The steps run in that order because each later one
 * reads what an earlier one set. The finished OrderMainBean is turned into JSON as bill_detail,
 * with calc_mode "0" and a promotion_type, and the cpfcalc response is returned unchanged. A
 * ServiceException is logged and turned into a failure response, while any other exception
 * propagates to the caller.
 */
package com.calnotor.omp.event.component.ext.mall;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.component.CouponGainImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * checkPara, cpfcalc, doSearchConsumer and getLogger are not declared in this class, so they come
 * from CouponGainImpl or one of its ancestors.
 */
public class OrderAccessImpl extends CouponGainImpl {

    /**
     * SimpleDateFormat is not thread-safe, so initOrderMain formats and parses sale_date with its
     * own instance per call.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Used when the request has no term_no; because term_no also feeds the default billno, a
     * request without term_no and billno gets an order number with this value in the middle.
     */
    String default_term_no = "0000";

    /**
     * Prices a sale paid with one payment method: paycode comes from the request, and the single
     * payment's amount is the header's ought_pay, so the payment equals the order total built by
     * initOrderMain.
     */
    public ServiceResponse orderSingleAccess(ServiceSession session, JSONObject jsonparam) throws Exception {

        try {
            // 入参检查
            checkPara(session, jsonparam);

            // 组装计价参数
            JSONObject jsonparamnew = new JSONObject();

            OrderMainBean orderMain = initOrderMain(jsonparam);
            // Must run after initOrderMain because the detail row copies mana_unit, market and
            // ought_pay from the header.
            initOrderDetailSingle(orderMain, jsonparam);

            //单个付款方式
            String paytype = DataUtils.getJsonData(jsonparam, "paytype", false, null);
            String paycode = DataUtils.getJsonData(jsonparam, "paycode", true, null);
            JSONArray paylist = new JSONArray();
            JSONObject pay = new JSONObject();
            pay.put("paytype", paytype);
            pay.put("paycode", paycode);
            // ought_pay has already had its sign flipped for negative amounts by initOrderMain, so
            // for a request amount of -80 this payment row carries 80.
            pay.put("amount", orderMain.getOught_pay());
            paylist.add(pay);
            initOrderPay(orderMain, paylist);

            jsonparamnew.put("bill_detail", DataUtils.parseJSONObject(orderMain));
            jsonparamnew.put("calc_mode", "0");
            String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1000");
            jsonparamnew.put("promotion_type", promotion_type);

            //调用计价
            ServiceResponse response = ServiceResponse.buildSuccess(null);
            response = cpfcalc(session, jsonparamnew);
            // A failed pricing result is handed back as is, so its return code and message reach
            // the caller without change.
            if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
                return response;
            }

            //返回结果信息
            CalcOutputBean output = (CalcOutputBean) response.getData();

            return response;

        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    /**
     * Same pipeline as orderSingleAccess, except that payments come from the request's
     * sell_payments array, each entry with its own amount, so here the payment total is not tied
     * to ought_pay.
     */
    public ServiceResponse orderMultiPayAccess(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            // 入参检查
            checkPara(session, jsonparam);

            // 组装计价参数
            JSONObject jsonparamnew = new JSONObject();

            OrderMainBean orderMain = initOrderMain(jsonparam);
            initOrderDetailSingle(orderMain, jsonparam);

            //多个付款方式
            JSONArray paylist = new JSONArray();
            // Without sell_payments the order is priced with an empty payment list rather than
            // failing.
            if (jsonparam.containsKey("sell_payments"))
                paylist = jsonparam.getJSONArray("sell_payments");
            initOrderPay(orderMain, paylist);

            jsonparamnew.put("bill_detail", DataUtils.parseJSONObject(orderMain));
            jsonparamnew.put("calc_mode", "0");
            String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1000");
            jsonparamnew.put("promotion_type", promotion_type);

            //调用计价
            ServiceResponse response = ServiceResponse.buildSuccess(null);
            response = cpfcalc(session, jsonparamnew);
            if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
                return response;
            }

            //返回结果信息
            CalcOutputBean output = (CalcOutputBean) response.getData();

            return response;

        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    public ServiceResponse orderAccess(ServiceSession session, JSONObject jsonparam) throws Exception {
        return null;
    }

    /**
     * sale_date must match the yyyy-MM-dd HH:mm:ss pattern and term_invoiceno must be a decimal
     * long, otherwise parse or parseLong throws out of this method.
     */
    public OrderMainBean initOrderMain(JSONObject jsonparam) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String mana_unit = DataUtils.getJsonData(jsonparam, "mana_unit", true, null);
        String market = DataUtils.getJsonData(jsonparam, "market", true, null);
        // The fourth argument is the current time in the same pattern, so the parse below accepts
        // it when that value is used.
        String sale_date = DataUtils.getJsonData(jsonparam, "sale_date", false, sdf.format(new Date()));
        String channel = DataUtils.getJsonData(jsonparam, "channel", true, null);
        String consumers_id = DataUtils.getJsonData(jsonparam, "consumers_id", false, null);
        String phone = DataUtils.getJsonData(jsonparam, "phone", false, null);
        String term_no = DataUtils.getJsonData(jsonparam, "term_no", false, default_term_no);
        String term_invoiceno = DataUtils.getJsonData(jsonparam, "term_invoiceno", true, null);
        // The default billno joins three strings with no separator; for example, market "M01",
        // term_no "0000" and term_invoiceno "123" give "M010000123".
        String billno = DataUtils.getJsonData(jsonparam, "billno", false, market + term_no + term_invoiceno);

        int kds = DataUtils.getJsonData(jsonparam, "kds", false, 0);
        double amount = DataUtils.getJsonData(jsonparam, "amount", true, 0D);

        OrderMainBean ordermain = new OrderMainBean();
        ordermain.setBillno(billno);
        ordermain.setChannel(channel);
        ordermain.setConsumers_id(consumers_id);
        ordermain.setMana_unit(mana_unit);
        ordermain.setMarket(market);
        ordermain.setSale_date(sdf.parse(sale_date));
        ordermain.setTerm_no(term_no);
        ordermain.setTerm_invoiceno(Long.parseLong(term_invoiceno));
        // kds is stored in its string form, so the default 0 becomes "0".
        ordermain.setReceive_dist(String.valueOf(kds));
        ordermain.setCodpay("X");

        //现场根据手机号获取会员
        if (StringUtils.isEmpty(consumers_id) && !StringUtils.isEmpty(phone)) {
            ordermain.setConsumers_data(null);
            ordermain.setConsumers_type(null);
            ordermain.setConsumers_cardno(phone);
            ordermain.setConsumers_id("OFFLINE");
            Map<String, Object> cons_data = doSearchConsumer(ordermain);
            // Spring's StringUtils.isEmpty(Object) is true only for null or "", so only a null
            // result clears consumers_id; an empty map is still stored as consumers_data.
            if (!StringUtils.isEmpty(cons_data)) {
                ordermain.setConsumers_data(cons_data);
            } else {
                ordermain.setConsumers_id(null);
            }
        }

        String inv_type = "1";
        // The sign of amount picks the invoice type: 120 gives ought_pay 120 and type "1", while
        // -120 gives ought_pay 120 and type "4"; zero also takes the "4" branch.
        if (amount <= 0.0D) {
            amount = -1.0D * amount;
            inv_type = "4";
        }
        ordermain.setOught_pay(amount);
        ordermain.setInvoice_type(inv_type);

        return ordermain;
    }

    /**
     * Replaces any existing detail list with a single row, rowno 1, that carries the whole order
     * total.
     */
    public void initOrderDetailSingle(OrderMainBean orderMain, JSONObject jsonparam) throws Exception {

        List<OrderSellDetailBean> sell_details = new ArrayList<>();
        OrderSellDetailBean sell_detail = new OrderSellDetailBean();

        String sbid = DataUtils.getJsonData(jsonparam, "sbid", false, null);
        String shopid = DataUtils.getJsonData(jsonparam, "shopid", true, null);
        // Without item_code the shop id stands in, and the same value is written to both itemcode
        // and barcode below.
        String item_code = DataUtils.getJsonData(jsonparam, "item_code", false, shopid);
        String ppcode = DataUtils.getJsonData(jsonparam, "ppcode", false, "");
        String catcode = DataUtils.getJsonData(jsonparam, "catcode", false, "");
        int qty = DataUtils.getJsonData(jsonparam, "qty", false, 1);

        sell_detail.setFlag("5");
        sell_detail.setMana_unit(orderMain.getMana_unit());
        sell_detail.setMarket(orderMain.getMarket());
        sell_detail.setSupplier(sbid);
        sell_detail.setGz(shopid);
        sell_detail.setBrand(ppcode);
        sell_detail.setCategory(catcode);
        sell_detail.setItemcode(item_code);
        sell_detail.setBarcode(item_code);
        // The unit price is the total divided by qty, converted with precision 4; for example, 100
        // over qty 3 gives about 33.3333.
        sell_detail.setPrice(PrecisionUtils.doubleConvert(PrecisionUtils.div(orderMain.getOught_pay(), qty), 4));
        sell_detail.setQty(qty);
        sell_detail.setRowno(1);
        // Sale and list amounts are both the full total, so the row shows no gap between list and
        // sale value.
        sell_detail.setSale_amount(orderMain.getOught_pay());
        sell_detail.setList_amount(orderMain.getOught_pay());

        sell_details.add(sell_detail);
        orderMain.setSell_details(sell_details);
    }

    /**
     * Turns each JSON payment into a row in array order, with rowno starting at 1; an empty array
     * yields an empty list, which replaces any earlier payments.
     */
    public void initOrderPay(OrderMainBean orderMain, JSONArray paylist) throws Exception {
        List<OrderSellPayBean> sell_payments = new ArrayList<>();

        for (int i = 0; i < paylist.size(); i++) {
            JSONObject json = paylist.getJSONObject(i);
            OrderSellPayBean sell_payment = new OrderSellPayBean();
            // amount is read twice, so the amount and money fields hold the same value, while
            // cash_cost, flag and rate are fixed for every row.
            sell_payment.setAmount(DataUtils.getJsonData(json, "amount", true, 0.0D));
            sell_payment.setCash_cost(0.0D);
            sell_payment.setFlag("2");
            sell_payment.setMoney(DataUtils.getJsonData(json, "amount", true, 0.0D));
            sell_payment.setPaycode(DataUtils.getJsonData(json, "paycode", true, ""));
            sell_payment.setPaytype(DataUtils.getJsonData(json, "paytype", false, "1"));
            sell_payment.setRate(1.0D);
            sell_payment.setRowno(i + 1);
            // Each row gets its own id from UniqueID, so calling this again produces new rownoid
            // values for the same input.
            sell_payment.setRownoid(String.valueOf(UniqueID.getUniqueID()));

            sell_payments.add(sell_payment);
        }
        orderMain.setSell_payments(sell_payments);
    }
}
