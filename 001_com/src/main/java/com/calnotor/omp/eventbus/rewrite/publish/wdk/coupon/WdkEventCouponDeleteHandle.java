/*
 * Ends WDK coupon activities for a source bill through the ActivityDelete contract. delete loads
 * every platform activity id saved under the enterprise and source billno and calls
 * deleteByChBillno for each one. That method sends an end-activity request and throws on a
 * transport error or an unsuccessful result. Storage is reached through the StorageOperation bean,
 * looked up by name from SpringBeanFactory.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.coupon;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.taobao.api.request.AlibabaWdkMarketingCouponEndactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingCouponEndactivityResponse;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("wdk.event.coupon.delete")
public class WdkEventCouponDeleteHandle implements ActivityDelete {

    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName ,FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso,entId,billno);
        // Finding no saved ids raises 80000 instead of silently doing nothing. Ids are ended in
        // list order, and the first failure stops the rest.
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000","没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动",
                    new Object[] {billno});
        }
        for (String publishBillno : publishBillnos) {
            deleteByChBillno(entId, publishBillno, billno);
        }
    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
        AlibabaWdkMarketingCouponEndactivityRequest req = new AlibabaWdkMarketingCouponEndactivityRequest();
        AlibabaWdkMarketingCouponEndactivityRequest.CommonActivityParam param =
                new AlibabaWdkMarketingCouponEndactivityRequest.CommonActivityParam();
        // chBillno must be numeric for Long.valueOf; the source billno is sent as outActId.
        param.setActivityId(Long.valueOf(chBillno));
        param.setOutActId(srcBillno);
        req.setParam(param);
        AlibabaWdkMarketingCouponEndactivityResponse res;
        try {
            res = WdkCall.call(req);
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达 结束优惠券活动接口错误，错误信息[{0}]", new Object[] { e
                    .getMessage() });
            throw new ServiceException("80013", "调用淘鲜达 结束优惠券活动接口错误，错误信息[{0}]", new Object[] { e
                    .getMessage() });
        }
        // Only the success flag is checked: a failed end raises 80014 with the platform message,
        // while a transport failure above raises 80013.
        AlibabaWdkMarketingCouponEndactivityResponse.MarketResult mRes = res.getResult();
        if (!mRes.getSuccess()) {
            throw new ServiceException("80014", "调用淘鲜达 结束优惠券活动接口错误，错误信息[{0}]", new Object[] { mRes.getMessage() });
        }

    }
}
