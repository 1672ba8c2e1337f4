/*
 * Cancels the remote second-piece promotions made for a source bill. It looks up their ids in the
 * publish records saved at creation and calls the cancel endpoint for each one. deleteSku removes
 * single goods from one promotion.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.nthPieceRebate;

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

/**
 * Cancels remote promotions for a source bill. Cancel call failures are rethrown; goods code
 * removal failures are printed and swallowed.
 */
@Component("jd.nthPieceRebate.delete")
public class JdNthPieceRebateDeleteHandle implements ActivityDelete {

    /**
     * Fetches the named Spring bean, which delete uses as its FStorageOperations for the
     * publish-record lookup.
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {

        FStorageOperations fso = getFMybatisTemplate("StorageOperation");

        // If no record exists for the bill, error 80000 is thrown. Ids are cancelled in list
        // order, and the first failure stops the loop, so later promotions stay uncancelled.
        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的京东单号,无法删除京东活动", new Object[]{billno});
        }
        for (String publishBillno : publishBillnos) {
            this.deleteByChBillno(entId, publishBillno, billno);
        }
    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
        // The stored id must be numeric, or Long.valueOf throws NumberFormatException before any
        // remote call. Checked exceptions are wrapped in RuntimeException, and unchecked ones pass
        // through unchanged.
        long infoId = Long.valueOf(chBillno);
        try {
            JdCall.callCancelOrConfirmPromotion(infoId, "/secondFold/cancelPromotion");
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Builds one cancel entry per goods code. With no codes, an empty list is still sent.
     */
    public void deleteSku(long infoId, String... goodsCode) {
        List<LspCancelSku> lspCancelSkus = new ArrayList<>();
        for (int i = 0; i < goodsCode.length; i++) {
            LspCancelSku cancelSku = new LspCancelSku();
            cancelSku.setOutSkuId(goodsCode[i]);
            lspCancelSkus.add(cancelSku);
        }
        try {
            JdCall.callRemoveSku(infoId, lspCancelSkus, "/secondFold/cancelPromotionSku");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
