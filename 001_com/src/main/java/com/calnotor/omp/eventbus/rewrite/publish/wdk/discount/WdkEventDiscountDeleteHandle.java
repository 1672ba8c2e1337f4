/*
 * Cancels the remote discount activities behind a source bill. delete looks up every remote
 * activity id stored for the bill through PublishDataStore, and fails with 80000 when there are
 * none. It then calls deleteByChBillno for each id, which sends one delete request and checks its
 * result. The storage template is fetched from Spring by bean name on every delete.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.discount;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountDeleteactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountDeleteactivityResponse;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 取消商品直降活动
 */
@Component("wdk.discount.delete")
public class WdkEventDiscountDeleteHandle implements ActivityDelete {
   /**
    * Looks up the named FMybatisTemplate bean from the Spring context on each call, not once per
    * instance.
    */
   private FMybatisTemplate getFMybatisTemplate(String sopName) {
      return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
   }

   @Override
   public void delete(long entId, String billno) {
      // 找到发布单据
      FStorageOperations fso = getFMybatisTemplate("StorageOperation");
      List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
      if (publishBillnos.size() == 0) {
         throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", new Object[] { billno });
      }
      // Ids are cancelled in list order. The first failure throws, and any ids after it in the
      // list are not attempted.
      for (String publishBillno : publishBillnos) {
         deleteByChBillno(entId, publishBillno, billno);
      }
   }

   @Override
   public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
      AlibabaWdkMarketingItemdiscountDeleteactivityRequest req = new AlibabaWdkMarketingItemdiscountDeleteactivityRequest();
      AlibabaWdkMarketingItemdiscountDeleteactivityRequest.CommonActivityRequest param = new AlibabaWdkMarketingItemdiscountDeleteactivityRequest.CommonActivityRequest();
      // The stored id must be a decimal number; otherwise Long.valueOf throws
      // NumberFormatException before any request is sent.
      param.setActivityId(Long.valueOf(chBillno));
      // The source bill number is sent as the out-activity id together with the remote activity
      // id.
      param.setOutActId(srcBillno);
      req.setParam(param);

      AlibabaWdkMarketingItemdiscountDeleteactivityResponse res;
      try {
         // Call failures are logged and thrown again as 80013. A result that reports no success
         // becomes 80014 with the remote message.
         res = WdkCall.call(req);
      } catch (Exception e) {
         ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除特价活动接口错误，错误信息[{0}]", new Object[] { e.getMessage() });
         throw new ServiceException("80013", "调用淘鲜达删除特价活动接口错误，错误信息[{0}]",
               new Object[] { e.getMessage() });
      }

      AlibabaWdkMarketingItemdiscountDeleteactivityResponse.MarketResult mRes = res.getResult();
      if (!mRes.getSuccess()) {
         throw new ServiceException("80014", "调用淘鲜达删除特价活动接口错误，错误信息[{0}]",
               new Object[] { mRes.getMessage() });
      }
   }
}
