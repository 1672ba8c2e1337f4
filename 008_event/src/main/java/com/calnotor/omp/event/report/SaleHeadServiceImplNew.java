/*
 * Finds one sale order as OrderMainBean and returns it in the SellHeadBeanNew shape, including its
 * detail lines. Legacy request keys are renamed first. The order is copied property by property
 * into SellHeadBeanNew, its OrderSellDetailBean rows are loaded by billno and copied into
 * SellDetailBeanNew, and the result is returned under "sellhead".
 */
package com.calnotor.omp.event.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.biz.entity.order.OrderSellDetailBean;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.event.sale")
public class SaleHeadServiceImplNew extends BasicComponent{

    public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            // syjid and invno are renamed to term_no and term_invoiceno before the lookup, so the
            // query uses OrderMainBean's names and the not-found message reads the renamed keys.
            if(jsonparam.containsKey("syjid")) {
                jsonparam.put("term_no",jsonparam.get("syjid"));
                jsonparam.remove("syjid");
            }
            if(jsonparam.containsKey("invno")) {
                jsonparam.put("term_invoiceno",jsonparam.get("invno"));
                jsonparam.remove("invno");
            }
            Object obj = null;
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = this.doSearchOne(jsonparam, OrderMainBean.class);
            } else {
                obj = this.doSearchOneForMap(jsonparam, OrderMainBean.class);
            }

            if (obj == null) {
                return ServiceResponse.buildFailure(session, "50000", "[{0}] [{1}] [{2}] 销售小票不存在",
                        new Object[]{jsonparam.get("market") , jsonparam.get("term_no") , jsonparam.get("term_invoiceno") });
            }
            // A map result, from a "fields" lookup, is turned into OrderMainBean by a JSON round
            // trip so copyProperties below can copy its properties by name.
            if (obj instanceof Map) {
                obj = JSON.parseObject(JSON.toJSONString(obj), OrderMainBean.class);
            }
            SellHeadBeanNew sellhead = new SellHeadBeanNew();
            BeanUtils.copyProperties(obj, sellhead);
            // 明细表
            JSONObject json = new JSONObject();
            json.put("billno", sellhead.getBillno());
            // Detail rows are looked up by billno alone.
            List<OrderSellDetailBean> selldetail = this.doSearch(json, OrderSellDetailBean.class, null);
            List<SellDetailBeanNew> saledetail = new ArrayList<>();
           for(OrderSellDetailBean sell:selldetail){
                SellDetailBeanNew det = new SellDetailBeanNew();
                BeanUtils.copyProperties(sell, det);
                saledetail.add(det);
            }
           sellhead.setSaledetail(saledetail);

            JSONObject respdata = new JSONObject();
            // The bean is serialized and parsed back, so the response holds a plain JSON tree
            // rather than the bean object.
            respdata.put("sellhead", JSON.parse(JSON.toJSONString(sellhead)));
            return ServiceResponse.buildSuccess(respdata);
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }
}
