/*
 * Deletes the WDK buy-gift activities published for a source bill. delete looks up every stored
 * activity id for the bill and passes each one to deleteByChBillno. deleteByChBillno sends the
 * delete request and turns a call error or an unsuccessful result into a ServiceException.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullGift;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.taobao.api.request.AlibabaWdkMarketingItembuygiftDeleteactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingItembuygiftDeleteactivityResponse;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("wdk.fullGift.delete")
public class WdkEventFullGIftDeleteHandle implements ActivityDelete {


    /**
     * Looks up the named FMybatisTemplate bean from the Spring context on each call; the caller
     * uses it as an FStorageOperations.
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        //查询单据回传的淘鲜达单号
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
        // With no stored activity id the bill fails with 80000. Ids are deleted in list order and
        // the first failure stops the loop, so ids handled before it stay deleted.
        if (publishBillnos.size()==0){
            throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", billno);
        }
        for (String publishBillno: publishBillnos) {
            deleteByChBillno(entId, publishBillno, billno);
        }
    }
    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
        AlibabaWdkMarketingItembuygiftDeleteactivityRequest req = new AlibabaWdkMarketingItembuygiftDeleteactivityRequest();

        AlibabaWdkMarketingItembuygiftDeleteactivityRequest.CommonActivityParam param = new AlibabaWdkMarketingItembuygiftDeleteactivityRequest.CommonActivityParam();
        // The stored id must parse as a long, otherwise Long.valueOf throws NumberFormatException
        // before any call. The source bill number is sent as the out activity id.
        param.setActivityId(Long.valueOf(chBillno));
        param.setOutActId(srcBillno);
        req.setParam(param);

        AlibabaWdkMarketingItembuygiftDeleteactivityResponse res;

        // Call errors map to 80013, and a result with success false maps to 80014 with the API's
        // message.
        try {
            res = WdkCall.call(req);
        } catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除买赠活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("80013", "调用淘鲜达删除买赠活动接口错误，错误信息[{0}]", e.getMessage());
        }

        AlibabaWdkMarketingItembuygiftDeleteactivityResponse.MarketResult mRes = res.getResult();

        if (!mRes.getSuccess()) {
            throw new ServiceException("80014", "调用淘鲜达删除买赠活动接口错误，错误信息[{0}]", mRes.getMessage());
        }
    }
}
