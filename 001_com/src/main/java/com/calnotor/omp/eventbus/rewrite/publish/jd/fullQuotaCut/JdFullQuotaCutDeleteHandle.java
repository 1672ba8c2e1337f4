/*
 * Cancels the JD full-reduction activities published for a source bill, using the JD ids stored
 * through PublishDataStore. delete looks up every JD id linked to the source billno and cancels
 * each one through deleteByChBillno, which calls the JD cancel endpoint. deleteSku removes the
 * given SKUs from one activity.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullQuotaCut;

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

@Component("jd.fullQuotaCut.delete")
public class JdFullQuotaCutDeleteHandle implements ActivityDelete {


    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    /**
     * 删除指定单据对应的京东活动
     * billno-源单号
     * entId-系统id
     *
     * @param entId
     * @param billno
     */
    @Override
    public void delete(long entId, String billno) {
        // The bean named StorageOperation is fetched as an FMybatisTemplate and used through its
        // FStorageOperations type.
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        //查询已发布的京东单号
        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的京东单号,无法删除京东活动", new Object[]{billno});
        } else {
            // Ids are cancelled in list order. A failure throws out of the loop, so later ids are
            // not cancelled.
            for (String publishBillno : publishBillnos) {
                deleteByChBillno(entId, publishBillno, billno);
            }
        }
    }

    /**
     * 根据渠道单号删除对应活动
     * chBillno-渠道单号
     *
     * @param endId
     * @param chBillno
     * @param srcBillno
     */
    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
        // The id is parsed outside the try, so a non-numeric id throws NumberFormatException
        // rather than the 80000 error below.
        long infoId = Long.valueOf(chBillno);
        try {
            JdCall.callCancelOrConfirmPromotion(infoId, "/fullCutPromote/auditPassOrCancelActivity");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException("80000", "删除京东活动[{0}]失败", new Object[]{chBillno});
        }
    }

    //删除商品
    public void deleteSku(long infoId, String... goodsCode) {
        List<LspCancelSku> lspCancelSkus = new ArrayList<>();
        // Builds one LspCancelSku per goods code, each carrying only outSkuId. With no codes the
        // list is empty, but the call is still made.
        for (int i = 0; i < goodsCode.length; i++) {
            LspCancelSku cancelSku = new LspCancelSku();
            cancelSku.setOutSkuId(goodsCode[i]);
            lspCancelSkus.add(cancelSku);
        }
        try {
            JdCall.callRemoveSku(infoId, lspCancelSkus, "/fullCutPromote/deleteOpenPlatSku");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
