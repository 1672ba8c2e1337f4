/*
 * Looks up one sale record of type SellHeadBean through the lookup helpers of
 * BillCommonServiceImpl and returns it keyed by the bean's table name. ServiceExceptions are
 * logged and turned into failure responses instead of being thrown.
 */
package com.calnotor.omp.event.report;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("deprecated.omp.event.sale")
public class SaleHeadServiceImpl extends BillCommonServiceImpl<SellHeadBean> implements SaleHeadService {

    /**
     * Null session gives 50001 and empty params 50003. Without "fields" the whole bean is loaded;
     * with it, a map is loaded from the class given by getBeanClass(). No match gives 50000 naming
     * market, syjid and invno.
     */
    @Override
    public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            Object obj = null;
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = this.doSearchOne(jsonparam, SellHeadBean.class);
            } else {
                obj = this.doSearchOneForMap(jsonparam, this.getBeanClass());
            }

            if (obj == null) {
                return ServiceResponse.buildFailure(session, "50000", "[{0}] [{1}] [{2}] 销售小票不存在",
                        new Object[]{jsonparam.get("market"), jsonparam.get("syjid"), jsonparam.get("invno")});
            }
            JSONObject respdata = new JSONObject();
            respdata.put(this.getBeanTable(), obj);
            return ServiceResponse.buildSuccess(respdata);
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

}
