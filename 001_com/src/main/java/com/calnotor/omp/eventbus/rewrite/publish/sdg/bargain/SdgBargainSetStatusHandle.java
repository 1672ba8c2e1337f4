package com.calnotor.omp.eventbus.rewrite.publish.sdg.bargain;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.utils.SdgCall;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Takes activities offline or online on the remote side by the ids stored when they were created.
 */
@Component("sdg.bargain.status")
public class SdgBargainSetStatusHandle implements ActivityDelete{
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }
    @Override
    public void delete(long entId, String billno) {
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        // Every publish bill number saved for this source bill is taken offline; none found raises
        // error 80000.
        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的京东单号,无法删除京东活动", new Object[] {billno});
        }
        for (String publishBillno : publishBillnos) {
            this.deleteByChBillno(entId, publishBillno, billno);
        }
        
    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
        // A chBillno that is not numeric throws NumberFormatException here, before the try block.
        long infoId = Long.valueOf(chBillno);
        try {
            // Failures of the remote call are printed and passed on, so delete reports them to
            // its caller.
            SdgCall.callCancelOrConfirmPromotion(infoId, "market.common.activity.offline");
        } catch (Exception e) {
            
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** The same handle under the name the withdrawal looks up, <channel>.<act_type>.delete. */
    @Bean("sdg.bargain.delete")
    public ActivityDelete deleteHandle() {
        return this;
    }

    public void onlineByChBillno(long endId, String chBillno, String srcBillno) {
        // This is the online counterpart of deleteByChBillno; remote failures here are only printed.
        long infoId = Long.valueOf(chBillno);
            try {
                SdgCall.callCancelOrConfirmPromotion(infoId, "market.common.activity.online");
            } catch (Exception e) {
                
                e.printStackTrace();
            }
        }


}
