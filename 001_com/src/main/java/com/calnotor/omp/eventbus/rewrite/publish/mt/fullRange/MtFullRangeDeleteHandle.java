/*
 * Cancels remote full-range activities for a source bill. delete loads every publish-billno row
 * for the bill and passes each row whose ch_id is "MT" to deleteByChBillno. That method reloads
 * the row by its remote id and reads the item seqno from the last "_" segment of the row's billno.
 * It loads that scope item for its org code and calls the cancel endpoint.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullRange;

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

@Component("mt.fullRange.delete")
public class MtFullRangeDeleteHandle implements ActivityDelete {

    @Autowired
    IEventService eventService;

	/**
	 * Resolved from the Spring bean "StorageOperation" while this object is constructed, so that
	 * bean must already exist when this component is created.
	 */
	FStorageOperations  fso        =  getFMybatisTemplate("StorageOperation");

    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        List<PublishBillnoBean> publishBillnos = PublishDataStore.listPublishBySrcBillno(this.fso, entId, billno);
        // A bill with no stored rows at all fails with 80000 rather than doing nothing.
        if (publishBillnos.size() == 0)
            throw new ServiceException("80000", "没有找到单据[{0}]对应的美团单号,无法删除美团活动", new Object[]{ billno });

        for (PublishBillnoBean publishBillno : publishBillnos) {
            // Rows for other channels are skipped; a row with a null ch_id would throw here.
            if (publishBillno.getCh_id().equals("MT"))
                deleteByChBillno(entId, publishBillno.getPublish_billno(), billno);
        }
    }


    @Override
    public void deleteByChBillno(long entId, String chBillno,String billno) {
        try {
            PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso,entId,chBillno);
            if (publishBillnoBean == null)
                throw new ServiceException("80000", "没有找到促销对应的美团单号,无法删除美团活动", new Object[]{ billno });
            // The billno comes from the split step as billid_eid_seqno, e.g. "B100_7_42" splits
            // into three parts and bs[2] gives seqno 42.
            String[] bs = publishBillnoBean.getBillno().split("_");
            String itemSeqno = bs[bs.length-1];
            EvtScopeItemBean e = eventService.get(entId, Long.parseLong(itemSeqno));//最后一位是货品seqno
            // The cancel call is scoped to the org code of the scope item, not to anything stored
            // in the publish row.
            MtCall.callCancelPromotion(e.getOrg_code(),chBillno,"/act/markup/repurchase/delete");
        }catch (ServiceException e){
            throw e;
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
