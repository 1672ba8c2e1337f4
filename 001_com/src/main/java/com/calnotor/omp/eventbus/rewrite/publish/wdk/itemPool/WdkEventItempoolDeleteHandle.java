/*
 * Deletes the remote item-pool activities published for a source bill. delete gets every published
 * id stored for the bill through the "StorageOperation" bean and calls deleteByChBillno for each
 * one. Each call sends one delete request and throws 80013 on a call error or 80014 when the
 * result reports failure.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.taobao.api.request.AlibabaWdkMarketingItempoolDeleteactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingItempoolDeleteactivityResponse;

import java.util.List;

import org.springframework.stereotype.Component;

// 删除活动
@Component("wdk.event.itempool.delete")
public class WdkEventItempoolDeleteHandle implements ActivityDelete {
	
	/**
	 * Looks the bean up by name on every call instead of holding it in a field.
	 */
	private FMybatisTemplate getFMybatisTemplate(String sopName) {

		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}


	@Override
	public void delete(long entId, String billno) {

		FStorageOperations fso = getFMybatisTemplate("StorageOperation");
		List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);

		// With no stored ids, nothing is sent and 80000 is thrown.
		if (publishBillnos.size() == 0) {
			throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", billno);
		}

		// Ids are deleted in order; the first failure throws and stops the rest, while earlier
		// deletions stay done.
		for (String publishBillno : publishBillnos) {
			deleteByChBillno(entId, publishBillno, billno);
		}
	}

	@Override
	public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
		
        AlibabaWdkMarketingItempoolDeleteactivityRequest req = new AlibabaWdkMarketingItempoolDeleteactivityRequest();
		AlibabaWdkMarketingItempoolDeleteactivityRequest.CommonActivityParam param= new AlibabaWdkMarketingItempoolDeleteactivityRequest.CommonActivityParam();
		// The published id must be numeric, or Long.valueOf throws NumberFormatException before
		// any request is sent.
		param.setActivityId(Long.valueOf(chBillno));
		param.setOutActId(srcBillno);
		req.setParam(param );
		
		AlibabaWdkMarketingItempoolDeleteactivityResponse res;
		
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除商品池活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("80013", "调用淘鲜达删除商品池活动接口错误，错误信息[{0}]", e.getMessage());
		}
		
		AlibabaWdkMarketingItempoolDeleteactivityResponse.MarketResult mRes = res.getResult();
		   
		// The result's success flag decides failure, and its message is passed into the 80014
		// error.
		if (!mRes.getSuccess()) {
			throw new ServiceException("80014", "调用淘鲜达删除商品池活动接口错误，错误信息[{0}]", mRes.getMessage());
		}
		
	}
    
}
