/*
 * Takes the remote full-reduction activities offline or online and removes or adds their goods,
 * using the numbers the remote service assigned. delete finds every publish bill number recorded
 * for a source bill and takes each activity offline. deleteByChBillno passes remote errors on to
 * its caller. onlineByChBillno, deleteItem and addItem only print their errors.
 */
package com.calnotor.omp.eventbus.rewrite.publish.sdg.fullQuotaCut;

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

@Component("sdg.fullQuotaCut.status")
public class SdgFullQuotaCutSetStatusHandle implements ActivityDelete {

    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        // The storage bean is looked up by name from the Spring context on each call.
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
        // With no recorded remote numbers, the delete fails with code 80000 instead of doing
        // nothing.
        if (publishBillnos.size() == 0) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的京东单号,无法删除京东活动", billno);
        }
        for (String publishBillno : publishBillnos) {
            this.deleteByChBillno(entId, publishBillno, billno);
        }
    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
        // This parse happens outside the try, so a number that is not numeric fails before any
        // remote call is made.
        long infoId = Long.valueOf(chBillno);
        // Remote errors are printed and passed on, so delete reports them to its caller.
        try {
            SdgCall.callCancelOrConfirmPromotion(infoId, "market.common.activity.offline");
        } catch (Exception e) {
            e.printStackTrace();
            // A runtime exception is rethrown as it is, and a checked one is wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** The same handle under the name the withdrawal looks up, <channel>.<act_type>.delete. */
    @Bean("sdg.fullQuotaCut.delete")
    public ActivityDelete deleteHandle() {
        return this;
    }

    public void onlineByChBillno(long endId, String chBillno, String srcBillno) {
        long infoId = Long.valueOf(chBillno);
        try {
            // Any error is only printed, so the caller cannot tell whether the activity went
            // online.
            SdgCall.callCancelOrConfirmPromotion(infoId, "market.common.activity.online");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * infoId and items are passed through unchanged. As with onlineByChBillno, errors are printed
     * and not rethrown.
     */
    public void deleteItem(String infoId, String items) {
        try {
            SdgCall.callRemoveOrAddSku(infoId, items, "market.common.activity.fullact.deleteItem");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addItem(String infoId, String items) {
        try {
            SdgCall.callRemoveOrAddSku(infoId, items, "market.common.activity.fullact.addItem");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
