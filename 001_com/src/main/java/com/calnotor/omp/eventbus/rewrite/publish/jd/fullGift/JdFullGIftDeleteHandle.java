/*
 * Cancels published single-gift promotions through the remote API in JdCall. delete finds every
 * remote id stored for a source billno and cancels each one through "/singleGift/cancelPromotion".
 * deleteSku removes goods codes from one promotion through "/singleGift/cancelPromotionSku".
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullGift;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspCancelSku;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("jd.fullGIft.delete")
public class JdFullGIftDeleteHandle implements  ActivityDelete{

	private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}
	@Override
	public void delete(long entId, String billno) {
		// Storage is fetched by the bean name "StorageOperation" on each call.
		FStorageOperations fso = getFMybatisTemplate("StorageOperation");
		List<String> publishBillnos = PublishDataStore.listPublishBillnoBySrcBillno(fso, entId, billno);
		// With no stored ids, nothing is cancelled and a code 80000 error names the billno.
		if (publishBillnos.size() == 0) {
			throw new ServiceException("80000", "没有找到单据[{0}]对应的京东单号,无法删除京东活动", new Object[] { billno });
		}
		for (String publishBillno : publishBillnos)
		deleteByChBillno(entId, publishBillno, billno);
	}
	@Override
	public void deleteByChBillno(long endId, String chBillno, String srcBillno) {
		// chBillno must be numeric; otherwise Long.valueOf throws before any remote call is made.
		long infoId=Long.valueOf(chBillno);
				 // Cancel failures are rethrown, so delete stops at the first id that cannot be
				 // cancelled and reports it to the caller.
				 try {
					 JdCall.callCancelOrConfirmPromotion(infoId,"/singleGift/cancelPromotion")	;
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				};
	}
	/**
	 * Each goods code becomes one LspCancelSku with that code as outSkuId; with no codes, an empty
	 * list is sent.
	 */
	public void deleteSku(long infoId,String...goodsCode) {
		  List<LspCancelSku>lspCancelSkus=new ArrayList<LspCancelSku>();
		  for(int i=0;i<goodsCode.length;i++) {
			  LspCancelSku cancelSku=new LspCancelSku();
			  cancelSku.setOutSkuId(goodsCode[i]);
			   lspCancelSkus.add(cancelSku);
		  }
		 // Unlike deleteByChBillno, failures here are only printed and do not reach the caller.
		 try {
			 JdCall.callRemoveSku(infoId, lspCancelSkus,"/singleGift/cancelPromotionSku");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
