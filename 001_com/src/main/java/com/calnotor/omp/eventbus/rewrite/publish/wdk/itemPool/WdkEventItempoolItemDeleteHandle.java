/*
 * Removes one SKU from a remote item-pool marketing activity through the Taobao WDK API.
 * deleteItem first maps the local bill number to the channel's published bill number using the
 * "StorageOperation" storage bean. It then hands off to deleteItemByChBillno, which builds the
 * remove-item request and sends it through WdkCall. Both a failed call and an unsuccessful result
 * are turned into ServiceException.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.service.IActivityItemDelete;
import com.taobao.api.request.AlibabaWdkMarketingItempoolRemoveitemRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolRemoveitemRequest.CommonActivityParam;
import com.taobao.api.request.AlibabaWdkMarketingItempoolRemoveitemRequest.ItemPoolSku;
import com.taobao.api.response.AlibabaWdkMarketingItempoolRemoveitemResponse;
import com.taobao.api.response.AlibabaWdkMarketingItempoolRemoveitemResponse.MarketResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.event.itempool.item.delete")
public class WdkEventItempoolItemDeleteHandle implements IActivityItemDelete {

    Logger       logger = LoggerFactory.getLogger(WdkEventItempoolItemDeleteHandle.class);
    
    /**
     * The storage template is looked up by bean name on every call instead of being injected into
     * a field.
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }
    
    @Override
    public void deleteItem(long entId, String billno, String skuCode) {
        FStorageOperations fso = this.getFMybatisTemplate("StorageOperation");
        String publishBillno = PublishDataStore.getPublishBillnoBySrcBillno(fso, entId, billno);
        // A null or empty result means no published bill is recorded for this source bill, so code
        // 80000 is thrown before any remote call is made.
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", new Object[]{billno});
        }
        this.deleteItemByChBillno(entId, publishBillno, skuCode);
    }
    
    @Override
    public void deleteItemByChBillno(long endId, String chBillno, String skuCode) {
        AlibabaWdkMarketingItempoolRemoveitemRequest req = new AlibabaWdkMarketingItempoolRemoveitemRequest();
        ItemPoolSku obj1 = new ItemPoolSku();
        obj1.setSkuCode(skuCode);
        
        req.setParam0(obj1);
        CommonActivityParam param = new CommonActivityParam();
        // The channel bill number is used directly as the numeric activity id, e.g. "12345"
        // becomes 12345L; a non-numeric value makes Long.valueOf throw NumberFormatException.
        param.setActivityId(Long.valueOf(chBillno));
        
        req.setParam1(param);
        AlibabaWdkMarketingItempoolRemoveitemResponse res = null;
        try {
            res = WdkCall.call(req);
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除商品池中的商品接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
            throw new ServiceException("80013","调用淘鲜达删除商品池中的商品接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
        }
        MarketResult marketResult = res.getResult();
        String code = res.getCode();
        // The response code is only logged; success is judged solely by the result's success flag
        // below.
        logger.info(skuCode + "删除商品池中的商品code=" + code);
        // A response that arrives but reports failure becomes code 80014, carrying the remote
        // result message.
        if (!marketResult.getSuccess()) {
            throw new ServiceException("80014","调用淘鲜达删除商品池中的商品接口错误，错误信息[{0}]", new Object[]{marketResult.getMessage()});
        }
        
    }
}
