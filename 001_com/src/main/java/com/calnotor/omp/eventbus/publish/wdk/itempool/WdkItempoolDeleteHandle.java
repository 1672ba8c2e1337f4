/*
 * Deletes a WDK item-pool activity that was published earlier. delete looks up the stored WDK
 * activity id for an enterprise and source billno, fails with 80000 if none is found, and then
 * passes it to deleteByChBillno. That method sends the id together with the source billno as the
 * external activity id. A call exception fails with 80013, and a result that is not successful
 * fails with 80014.
 */
package com.calnotor.omp.eventbus.publish.wdk.itempool;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.taobao.api.request.AlibabaWdkMarketingItempoolDeleteactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolDeleteactivityRequest.CommonActivityParam;
import com.taobao.api.response.AlibabaWdkMarketingItempoolDeleteactivityResponse;
import com.taobao.api.response.AlibabaWdkMarketingItempoolDeleteactivityResponse.MarketResult;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.itempool.delete")
public class WdkItempoolDeleteHandle implements ActivityDelete {
	
	private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	@Override
	public void delete(long entId, String billno) {
		// The FMybatisTemplate bean named StorageOperation serves as the FStorageOperations that
		// PublishDataStore reads.
		FStorageOperations fso = getFMybatisTemplate("StorageOperation");
		String publishBillno = PublishDataStore.getPublishBillnoBySrcBillno(fso,entId,billno);
		if (StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("80000","没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动",billno);
		}
		this.deleteByChBillno(entId,publishBillno,billno);

	}

	@Override
	public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
		AlibabaWdkMarketingItempoolDeleteactivityRequest req=new AlibabaWdkMarketingItempoolDeleteactivityRequest();
		CommonActivityParam param = new AlibabaWdkMarketingItempoolDeleteactivityRequest.CommonActivityParam();
		// The stored id must be numeric; Long.valueOf throws NumberFormatException before any API
		// call is made.
		param.setActivityId(Long.valueOf(chBillno));
		param.setOutActId(srcBillno);
		req.setParam(param);
		AlibabaWdkMarketingItempoolDeleteactivityResponse res;
		try {
			res = WdkCall.call(req);
		}catch (Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除商品池活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("80013", "调用淘鲜达删除商品池活动接口错误，错误信息[{0}]", e.getMessage());
		}
		MarketResult mRes = res.getResult();
		// Success is judged by the nested MarketResult, and its message is passed into the 80014
		// error.
		if (!mRes.getSuccess()) {
			throw new ServiceException("80014", "调用淘鲜达删除商品池活动接口错误，错误信息[{0}]", mRes.getMessage());
		}

	}

}
