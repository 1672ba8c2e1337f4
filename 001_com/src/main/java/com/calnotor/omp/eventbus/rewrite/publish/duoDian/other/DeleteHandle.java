/*
 * Removes a Duodian activity given its source bill number. delete looks up the publish bill number
 * stored for that bill and fails with ServiceException code 80000 when none is found. Otherwise it
 * passes both numbers to deleteByChBillno.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.other;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("event.duodian.delete")
public class DeleteHandle implements ActivityDelete {

    /**
     * Fetches an FMybatisTemplate bean by name from the Spring context on every call.
     */
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public void delete(long entId, String billno) {
        // 获取存储操作
        FStorageOperations fso = getFMybatisTemplate("StorageOperation");
        // 根据源单据查询发布单号
        String publishBillno = PublishDataStore.getPublishBillnoBySrcBillno(fso, entId, billno);
        // 存储表中没有找到发布单号,终止删除操作
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("80000", "没有找到单据[{0}]对应的多点单号,无法删除活动", billno);
        }
        // 删除发布单据
        deleteByChBillno(entId, publishBillno, billno);
    }

    @Override
    public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
    }
}
