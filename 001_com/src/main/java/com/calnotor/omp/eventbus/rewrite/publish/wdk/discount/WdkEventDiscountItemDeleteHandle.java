/*
 * Removes one SKU from a remote item-discount activity. deleteItem maps a local bill number to its
 * published activity number through PublishDataStore, using the "StorageOperation" storage bean,
 * and then hands off to deleteItemByChBillno. deleteItemByChBillno builds the remove-item request,
 * sends it through WdkCall and checks the returned result. A failed lookup, a failed call or a
 * result whose success flag is false each end in a ServiceException with its own code: 80000,
 * 80013 or 80014.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.discount;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.service.IActivityItemDelete;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountRemoveitemRequest;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountRemoveitemResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.discount.item.delete")
public class WdkEventDiscountItemDeleteHandle implements IActivityItemDelete {
    Logger logger = LoggerFactory.getLogger(WdkEventDiscountItemDeleteHandle.class);

    /**
     * Fetches the named bean from the Spring context on every call; nothing is cached in the
     * handler.
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void deleteItem(long entId, String billno, String skuCode) {
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        String publishBillno = PublishDataStore.getPublishBillnoBySrcBillno(fso, entId, billno);
        // A null or empty published number stops the delete with code 80000 before any remote call
        // is made.
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("80000",
                    "\u6ca1\u6709\u627e\u5230\u5355\u636e[{0}]\u5bf9\u5e94\u7684\u6dd8\u9c9c\u8fbe\u5355\u53f7,\u65e0\u6cd5\u5220\u9664\u6dd8\u9c9c\u8fbe\u6d3b\u52a8" , billno);
        }
        // Only the published activity number is passed on; the local billno is used just for the
        // lookup and the error message.
        deleteItemByChBillno(entId, publishBillno, skuCode);
    }

    @Override
    public void deleteItemByChBillno(long endId, String chBillno, String skuCode) {
        AlibabaWdkMarketingItemdiscountRemoveitemRequest req = new AlibabaWdkMarketingItemdiscountRemoveitemRequest();
        AlibabaWdkMarketingItemdiscountRemoveitemRequest.ItemDiscountSku obj1 = new AlibabaWdkMarketingItemdiscountRemoveitemRequest.ItemDiscountSku();
        obj1.setSkuCode(skuCode);
        req.setParam0(obj1);
        AlibabaWdkMarketingItemdiscountRemoveitemRequest.CommonActivityParam param = new AlibabaWdkMarketingItemdiscountRemoveitemRequest.CommonActivityParam();
        // The channel bill number must parse as a long, for example "1024" becomes 1024L; a value
        // such as "A12" makes Long.valueOf throw NumberFormatException, which nothing here
        // catches.
        param.setActivityId(Long.valueOf(chBillno));
        req.setParam1(param);
        AlibabaWdkMarketingItemdiscountRemoveitemResponse res;
        try {
            res = WdkCall.call(req);
        }catch(Exception e){
            ServiceLogs.errLog("wdkCall", e , "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u5220\u9664\u7279\u4ef7\u6d3b\u52a8\u4e2d\u7684\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f[{0}]" , e.getMessage());
            throw new ServiceException("80013" ,"\u8c03\u7528\u6dd8\u9c9c\u8fbe\u5220\u9664\u7279\u4ef7\u6d3b\u52a8\u4e2d\u7684\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f[{0}]" , e.getMessage());
        }
        AlibabaWdkMarketingItemdiscountRemoveitemResponse.MarketResult marketResult = res.getResult();
        String code = res.getCode();
        logger.info(skuCode + "特价活动中的code="+code);
        // A reply whose success flag is false is turned into code 80014, carrying the message from
        // the result.
        if (!marketResult.getSuccess()) {
            throw new ServiceException("80014" , "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u5220\u9664\u7279\u4ef7\u6d3b\u52a8\u4e2d\u7684\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f[{0}]" , marketResult.getMessage());
        }
    }
}
