/*
 * Deletes full-range WDK activities. delete finds every WDK activity id stored for a source bill
 * and removes each one through deleteByChBillno. deleteByChBillno sends one delete-activity
 * request and turns call errors or an unsuccessful result into ServiceExceptions.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullrange;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.taobao.api.request.AlibabaWdkMarketingFullrangeDeleteactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeDeleteactivityResponse;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("wdk.event.fullrange.delete")
public class WdkEventFullrangeDeleteHandle implements ActivityDelete {
	
	/**
	 * Looks up a named FMybatisTemplate bean from the Spring context on each call.
	 */
	private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	@Override
	public void delete(long entId, String billno) {
		FStorageOperations fso = getFMybatisTemplate("StorageOperation");
		List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
		// An empty list throws 80000, so deleting a bill that was never published fails instead of
		// doing nothing.
		if(publishBillnos.size() == 0) {
			throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", billno);
		}
		// Deletions run in order, and the first one that throws stops the loop, so later
		// activities are left in place.
		for(String publishBillno : publishBillnos) {
			deleteByChBillno(entId, publishBillno, billno);
		}
	}

	@Override
	public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
		AlibabaWdkMarketingFullrangeDeleteactivityRequest req = new AlibabaWdkMarketingFullrangeDeleteactivityRequest();
		AlibabaWdkMarketingFullrangeDeleteactivityRequest.CommonActivityParam param = new AlibabaWdkMarketingFullrangeDeleteactivityRequest.CommonActivityParam();
		// chBillno must be a numeric string, because Long.valueOf throws NumberFormatException
		// otherwise.
		param.setActivityId(Long.valueOf(chBillno));
		param.setOutActId(srcBillno);
		req.setParam(param);
        
		AlibabaWdkMarketingFullrangeDeleteactivityResponse res;
		try {
			res = WdkCall.call(req);
			
		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除全场活动接口错误，错误信息[{0}]", e.getMessage());			
			throw new ServiceException("80013", "调用淘鲜达删除全场活动接口错误，错误信息[{0}]", e.getMessage());
		}
		AlibabaWdkMarketingFullrangeDeleteactivityResponse.MarketResult mRes = res.getResult();
		// A reply that arrives but reports failure raises 80014 with the result message, while a
		// failed call raises 80013.
		if(!( mRes.getSuccess())) {
			throw new ServiceException("80014", "调用淘鲜达删除全场活动接口错误，错误信息[{0}]", mRes.getMessage());
		}
	}	

}
