/*
 * Cancels JD bargain promotions for a source bill. delete looks up every JD promotion id stored
 * for the bill and cancels each through /singlePromote/cancelPromotion. deleteSku removes
 * individual SKUs from one promotion.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.bargain;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspCancelSku;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("jd.bargain.delete")
public class JdBargainDeleteHandle implements ActivityDelete {
    /**
     * Fetches the storage template Spring bean registered under the given name.
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        FStorageOperations fso = this.getFMybatisTemplate("StorageOperation");

        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso,entId,billno);
        // A bill with no stored JD ids fails with code 80000 instead of cancelling nothing.
        if (publishBillnos.size()==0){
            throw new ServiceException("80000","没有找到单据[{0}]对应的京东单号,无法删除京东活动",billno);
        }
        for (String publishBillno :publishBillnos){

            this.deleteByChBillno(entId,publishBillno,billno);
        }
    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
         // The channel billno is the JD promotion id, so a non-numeric value fails with
         // NumberFormatException before any call is made.
         long infoId = Long.valueOf(chBillno);
        try {
            JdCall.callCancelOrConfirmPromotion(infoId,"/singlePromote/cancelPromotion");

        }catch (RuntimeException e){
            throw e;
        }catch (Exception e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds one cancel entry per goods code, keyed by outSkuId, and sends them all in one call;
     * failures are printed, not rethrown, so callers see no error.
     */
    public void deleteSku(long infoId, String... goodsCode) {
        List<LspCancelSku> lspCancelSkus = new ArrayList<>();
        for (int i = 0;i < goodsCode.length; i++){
            LspCancelSku cancelSku =new LspCancelSku();
            cancelSku.setOutSkuId(goodsCode[i]);
            lspCancelSkus.add(cancelSku);
        }
        try {
            JdCall.callRemoveSku(infoId,lspCancelSkus,"/singlePromote/cancelPromotionSku");

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
