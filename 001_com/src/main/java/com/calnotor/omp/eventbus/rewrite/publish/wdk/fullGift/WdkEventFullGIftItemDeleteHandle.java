/*
 * Removes one SKU from the WDK buy-gift activity published for a source bill. deleteItem resolves
 * the bill's stored activity id and hands it to deleteItemByChBillno. deleteItemByChBillno sends
 * the remove-item request, logs the response code, and throws a ServiceException when the call or
 * its result fails.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullGift;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.service.IActivityItemDelete;
import com.taobao.api.request.AlibabaWdkMarketingItembuygiftRemoveitemRequest;
import com.taobao.api.response.AlibabaWdkMarketingItembuygiftRemoveitemResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.fullGift.item.delete")
public class WdkEventFullGIftItemDeleteHandle implements IActivityItemDelete {

    /**
     * Used only to log the response code of each removal.
     */
    Logger logger = LoggerFactory.getLogger(WdkEventFullGIftItemDeleteHandle.class);

    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void deleteItem(long entId, String billno, String skuCode) {
        //查询单据回传的淘鲜达单号
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        // Only a single activity id is read here, unlike the whole-activity delete, which walks
        // every stored id. A null or empty id fails with 80000 before any API call.
        String publishBillno = PublishDataStore.getPublishBillnoBySrcBillno(fso, entId, billno);
        if (StringUtils.isEmpty(publishBillno)){
            throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", billno);
        }
        deleteItemByChBillno(entId, publishBillno, skuCode);
    }

    @Override
    public void deleteItemByChBillno(long endId, String chBillno, String skuCode) {
        // The request carries the SKU in param0 and the activity id in param1. chBillno must parse
        // as a long, or Long.valueOf throws NumberFormatException before the call.
        AlibabaWdkMarketingItembuygiftRemoveitemRequest req=new AlibabaWdkMarketingItembuygiftRemoveitemRequest();
        AlibabaWdkMarketingItembuygiftRemoveitemRequest.ItemBuyGiftSku obj1 = new AlibabaWdkMarketingItembuygiftRemoveitemRequest.ItemBuyGiftSku();

        obj1.setSkuCode(skuCode);
        req.setParam0(obj1);
        //活动id
        AlibabaWdkMarketingItembuygiftRemoveitemRequest.CommonActivityParam param =  new AlibabaWdkMarketingItembuygiftRemoveitemRequest.CommonActivityParam();
        param.setActivityId(Long.valueOf(chBillno));
        req.setParam1(param);

        AlibabaWdkMarketingItembuygiftRemoveitemResponse res;

        // Client errors become 80013. A result with success false becomes 80014 with the API's
        // message, after the response code has been logged.
        try {
            res = WdkCall.call(req);
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除买赠活动下的商品接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("80013", "调用淘鲜达删除买赠活动下的商品接口错误，错误信息[{0}]", e.getMessage());
        }
        AlibabaWdkMarketingItembuygiftRemoveitemResponse.MarketResult marketResult = res.getResult();
        String code = res.getCode();
        logger.info(skuCode + "删除换购品code=" + code);
        if (!marketResult.getSuccess()) {
            throw new ServiceException("80014", "调用淘鲜达删除买赠活动下的商品接口错误，错误信息[{0}]", marketResult.getMessage());
        }
    }
}
