/*
 * Removes one item, identified by SKU code, from a WDK full-range activity. deleteItem finds the
 * activity id stored for a source bill and passes it to deleteItemByChBillno. That method sends a
 * remove-item request and turns call errors or an unsuccessful result into ServiceExceptions,
 * logging the response code on the way.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullrange;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.service.IActivityItemDelete;
import com.taobao.api.request.AlibabaWdkMarketingFullrangeRemoveitemRequest;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeRemoveitemResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.event.fullrange.item.delete")
public class WdkEventFullrangeItemDeleteHandle implements IActivityItemDelete {
	
	/**
	 * Used only to log the response code of each remove-item call.
	 */
	Logger logger = LoggerFactory.getLogger(WdkEventFullrangeItemDeleteHandle.class);
	
	private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}
	
	@Override
	public void deleteItem(long entId, String billno, String skuCode) {
		FStorageOperations fso = getFMybatisTemplate("StorageOperation");
		// Unlike the activity delete handler, only one stored WDK id is fetched for the bill, and
		// the item is removed from that activity alone.
		String publishBillno = PublishDataStore.getPublishBillnoBySrcBillno(fso, entId, billno);
		// A null or empty id throws 80000 before any remote call is made.
		if(StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("80000", "没有找到单据[{0}]对应的淘鲜达单号,无法删除淘鲜达活动", billno);
		}
		deleteItemByChBillno(entId, publishBillno, skuCode);
	}

	@Override
	public void deleteItemByChBillno(long endId, String chBillno, String skuCode) {
		AlibabaWdkMarketingFullrangeRemoveitemRequest req = new AlibabaWdkMarketingFullrangeRemoveitemRequest();
		
		// The SKU goes in param0 and the activity id in param1.
		AlibabaWdkMarketingFullrangeRemoveitemRequest.ItemStairSku obj1 = new AlibabaWdkMarketingFullrangeRemoveitemRequest.ItemStairSku();
		obj1.setSkuCode(skuCode);
		req.setParam0(obj1 );
		
		AlibabaWdkMarketingFullrangeRemoveitemRequest.CommonActivityParam param = new AlibabaWdkMarketingFullrangeRemoveitemRequest.CommonActivityParam();
		// chBillno must parse as a long, or Long.valueOf throws NumberFormatException before any
		// request is sent.
		param.setActivityId(Long.valueOf(chBillno));
		req.setParam1(param );
        
		AlibabaWdkMarketingFullrangeRemoveitemResponse res;
		try {
			res = WdkCall.call(req);		
		} catch (Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达删除换购品接口错误，错误信息[{0}]", e.getMessage());			
			throw new ServiceException("80013", "调用淘鲜达删除换购品接口错误，错误信息[{0}]", e.getMessage());
		}
		AlibabaWdkMarketingFullrangeRemoveitemResponse.MarketResult marketResult = res.getResult();
		// The code is logged for every reply that arrives, successful or not, before the success
		// check.
		String code = res.getCode();
		logger.info(skuCode +"删除换购品code=" +code);
		// A reply that reports failure raises 80014 with the result message, while a failed call
		// raises 80013.
		if(!( marketResult.getSuccess())) {
			throw new ServiceException("80014", "调用淘鲜达删除换购品接口错误，错误信息[{0}]", marketResult.getMessage());
		}		
	}

}
