/*
 * Cancels MT full-quota-cut activities on the channel. delete finds every publish record for a
 * source billno, fails with 80000 when there are none, and passes each record whose channel id is
 * "MT" to deleteByChBillno. deleteByChBillno loads the publish record for one channel bill number
 * and reads the item seqno from the end of its billno. It then loads that scope item and calls the
 * cancel endpoint with the item's org code. Both lookups use the fso storage template.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullQuotaCut;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.MtCall;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 美团满打折取消优惠
 *
 */
@Component("mt.fullQuotaCut.delete")
public class MtFullQuotaCutDeleteHandle implements ActivityDelete {
    @Autowired
    IEventService eventService;
    /**
     * Resolved by bean name "StorageOperation" once, when the instance is built, and shared by
     * both methods.
     */
    FStorageOperations fso = getFMybatisTemplate("StorageOperation");
    /**
     * @return FMybatisTemplate
     * @Description 获取FMybatisTemplate的实例对象
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        // 通过billno获取对应的美团单号
        List<PublishBillnoBean> publishBillnos = PublishDataStore.listPublishBySrcBillno(fso, entId, billno);
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的美团单号,无法删除美团活动", billno);
        }
        for (PublishBillnoBean publishBillno : publishBillnos) {
            // 判断是否有美团活动
            if (publishBillno.getCh_id().equals("MT")){
                deleteByChBillno(entId, publishBillno.getPublish_billno(), billno);
            }
        }
    }

    /**
     * 根据已经发布到渠道的billno删除渠道的活动，具体的删除逻辑按照实现
     */
    @Override
    public void deleteByChBillno(long entId, String chBillno, String billno) {
        try {
            PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso, entId, chBillno);
            if (publishBillnoBean == null) {
                throw new ServiceException("80000", "没有找到促销对应的美团单号,无法删除美团活动", billno);
            }
            // Reads the seqno from the last "_" segment of the billno that the split step builds:
            // "B1_7_3" gives "3".
            String[] bs = publishBillnoBean.getBillno().split("_");
            String itemSeqno = bs[bs.length - 1];
            // A segment that is not a number makes parseLong throw, and that error goes up
            // unchanged through the first catch.
            EvtScopeItemBean e = eventService.get(entId, Long.parseLong(itemSeqno));
            MtCall.callCancelPromotion(e.getOrg_code(), chBillno, "/act/full/discount/delete");

        } catch (RuntimeException e) {
            // Runtime exceptions, including the 80000 ServiceException above, go to the caller
            // unchanged; only checked exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
