/*
 * Removes a published activity from the JD platform. delete looks up every platform id mapped to a
 * source bill in the publish-billno table and cancels each one through deleteByChBillno. deleteSku
 * removes the given goods from one platform activity.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceFixPrice;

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

@Component("jd.fullPieceFixPrice.delete")
public class JdFullPieceFixPriceDeleteHandle implements ActivityDelete {


    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        // Storage is fetched from the Spring context by bean name on each call rather than
        // injected.
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }



    @Override
    public void delete(long entId, String billno) {

        FStorageOperations fso = getFMybatisTemplate("StorageOperation");

        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);

        // A bill with no mapped ids is an error (80000), not a silent no-op.
        if (publishBillnos.size() == 0){
            throw new ServiceException("80000", "没有找到单据[{0}]对应的京东单号,无法删除京东活动",billno);
        }

        // Ids are cancelled one at a time. An exception stops the loop, and any ids cancelled
        // before it stay cancelled.
        for (String publishBillno : publishBillnos) {

            deleteByChBillno(entId,publishBillno ,billno);

        }

    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {


        // A non-numeric id throws NumberFormatException here, outside the try, so it is not
        // wrapped as 80000.
        long infoId = Long.valueOf(chBillno);

        // Platform errors are printed and reported to the caller as a failed deletion.
        try {
            JdCall.callCancelOrConfirmPromotion(infoId,"/xyPromote/auditPassOrCancelActivityXy");
        }catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException("80000", "删除京东活动[{0}]失败", chBillno);
        }

    }

    /**
     * 删除京东平台活动上的sku
     * @param infoId  京东平台活动编号
     * @param goodsCode 要删除的商品编码
     */
    public void deleteSku(long infoId,String ... goodsCode) {

        List<LspCancelSku> lspCancelSkus = new ArrayList<>();

        // One cancel entry is built per goods code. Passing no codes yields an empty list, which
        // is still sent.
        for (int i = 0;i < goodsCode.length;i++) {

            LspCancelSku cancelSku = new LspCancelSku();
            cancelSku.setOutSkuId(goodsCode[i]);
            lspCancelSkus.add(cancelSku);
        }
        try {
            JdCall.callRemoveSku(infoId,lspCancelSkus, "/singleGift/cancelPromotionSku");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
