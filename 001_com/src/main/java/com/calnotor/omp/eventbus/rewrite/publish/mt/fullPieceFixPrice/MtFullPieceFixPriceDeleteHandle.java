/*
 * Cancels the MT activities behind a source bill. delete lists every publish record stored for the
 * bill and passes each one whose channel is "MT" to deleteByChBillno. That method reloads the
 * record by its channel bill number, takes the scope item seqno from the end of its billno, loads
 * that scope item for its org code and sends a batch delete to /act/item/bundles/batchdelete
 * through MtCall.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullPieceFixPrice;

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
 * @Description 删除活动
 */
@Component("mt.fullPieceFixPrice.delete")
public class MtFullPieceFixPriceDeleteHandle implements ActivityDelete {
    @Autowired
    IEventService eventService;

    /**
     * The template is fetched by name when the instance is created, so the SpringBeanFactory
     * lookup must already work at that point.
     */
    FStorageOperations fso = getFMybatisTemplate("StorageOperation");

    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        // 查询此单号关联的流水信息
        List<PublishBillnoBean> publishBillnos = PublishDataStore.listPublishBySrcBillno(fso, entId, billno);

        // A bill with no records fails with 80000, but a bill whose records are all on other
        // channels returns without cancelling anything.
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的美团单号,无法删除美团活动", new Object[]{billno});
        }
        for (PublishBillnoBean publishBillno : publishBillnos) {
            if (publishBillno.getCh_id().equals("MT")) {
                deleteByChBillno(entId, publishBillno.getPublish_billno(), billno);
            }
        }

    }

    @Override
    public void deleteByChBillno(long entId, String chBillno, String billno) {
        try {
            PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso, entId, chBillno);
            if (publishBillnoBean == null) {
                throw new ServiceException("80000", "没有找到促销对应的美团单号,无法删除美团活动", new Object[]{billno});
            }
            // The stored billno must end in "_" plus a numeric seqno: "B1_7_3" gives 3, while a
            // non-numeric last part makes parseLong throw.
            String[] bs = publishBillnoBean.getBillno().split("_");
            String itemSeqno = bs[bs.length - 1];
            EvtScopeItemBean e = eventService.get(entId, Long.parseLong(itemSeqno));
            MtCall.callCancelPromotion(e.getOrg_code(), chBillno, "/act/item/bundles/batchdelete");
        } catch (Exception e) {
            e.printStackTrace();
            // Runtime exceptions such as the 80000 ServiceException pass through unchanged;
            // checked exceptions are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }


}
