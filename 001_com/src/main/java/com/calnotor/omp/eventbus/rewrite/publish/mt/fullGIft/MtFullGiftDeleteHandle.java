/*
 * Cancels the remote activities published for a source bill. delete lists the publish billno rows
 * for the enterprise and source billno, and for each row on channel MT it calls deleteByChBillno.
 * deleteByChBillno reloads that row and takes the scope item seqno from its billno. It then reads
 * the item's org_code through eventService and has MtCall cancel the activity at
 * /act/buygifts/delete.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullGIft;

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

@Component(value="mt.fullGift.delete")
public class MtFullGiftDeleteHandle implements ActivityDelete{
	
	
	@Autowired
	IEventService eventService;
	
	/**
	 * Looked up from the Spring context when this bean is built, so the StorageOperation bean must
	 * already exist by then.
	 */
	FStorageOperations fso = getFMybatisTemplate("StorageOperation");
	
	private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	@Override
	public void delete(long entId, String billno) {
		
		List<PublishBillnoBean> publishBillnos = PublishDataStore.listPublishBySrcBillno(fso,entId,billno);
		// An empty list fails with 80000. Rows on other channels are skipped silently, so a bill
		// that has only non-MT rows returns normally and cancels nothing.
		if (publishBillnos.size() == 0){
			throw new ServiceException("80000", "没有找到单据[{0}]对应的美团单号,无法删除美团活动", billno);
		}
		for (PublishBillnoBean publishBillno : publishBillnos) {
			if (publishBillno.getCh_id().equals("MT")) {
				deleteByChBillno(entId, publishBillno.getPublish_billno(), billno);
			}
		}
	}
	
	@Override
	public void deleteByChBillno(long entId, String chBillno, String billno) {
		// Errors here, including the not-found 80000, are printed and rethrown, so delete()
		// does not report success while the remote activity remains.
		try {
			PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso, entId, chBillno);
			if(publishBillnoBean==null) {
				throw new ServiceException("80000", "没有找到促销对应的美团单号,无法删除美团活动", billno);
			}
			// The seqno is the last "_" segment of the stored billno (B001_17_3 gives 3). A
			// non-numeric segment makes parseLong throw, and that exception is rethrown unchanged.
			String[] bs = publishBillnoBean.getBillno().split("_");
			String itemSeqno = bs[bs.length-1];
			EvtScopeItemBean e = eventService.get(entId, Long.parseLong(itemSeqno));
			MtCall.callCancelPromotion(e.getOrg_code(),chBillno,"/act/buygifts/delete");
		}catch (Exception e) {
			e.printStackTrace();
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}
}
