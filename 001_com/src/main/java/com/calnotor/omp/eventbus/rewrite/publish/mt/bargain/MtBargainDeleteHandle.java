/*
 * Cancels the MT bargain activities published for a bill. delete finds the publish records stored
 * against the source billno and passes each one on the MT channel to deleteByChBillno. That method
 * looks the record up by its MT billno and reads the scope item seqno from the end of the record's
 * billno. It loads that item for its org code and calls the batch delete endpoint.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.bargain;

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

@Component("mt.bargain.delete")
public class MtBargainDeleteHandle implements ActivityDelete {
	@Autowired
	IEventService eventService;
	/**
	 * Resolved during field initialization, so the StorageOperation bean must already exist when
	 * this component is built.
	 */
	FStorageOperations fso = getFMybatisTemplate("StorageOperation");
	
	 private FMybatisTemplate getFMybatisTemplate(String sopName) {
	   	    return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	 }
	 
	@Override
	public void delete(long entId, String billno) {
		List<PublishBillnoBean> publishBillnos = PublishDataStore.listPublishBySrcBillno(fso, entId, billno);
		// Having no records at all raises 80000, but records that belong only to other channels
		// pass without any call or error.
		if(publishBillnos.size() == 0) {
			throw new ServiceException("80000", "没有找到单据[{0}]对应的美团单号,无法删除美团活动", billno);
		}
		for(PublishBillnoBean publishBillno:publishBillnos) {
			if (publishBillno.getCh_id().equals("MT")) {// 美团
				deleteByChBillno(entId, publishBillno.getPublish_billno(),billno);
			}
		}
	}

	@Override
	public void deleteByChBillno(long entId, String chBillno,String billno) {

			try {
				PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso, entId, chBillno);
				if(publishBillnoBean == null) {
					throw new ServiceException("80000", "没有找到促销对应的美团单号,无法删除美团活动", billno);
				}
				// The last underscore-separated part is taken as the seqno, e.g. billno B7_12_345
				// gives 345; a non-numeric tail fails in parseLong and is wrapped below.
				String[] bs = publishBillnoBean.getBillno().split("_");
				String itemSeqno = bs[bs.length -1];
				EvtScopeItemBean e = eventService.get(entId, Long.parseLong(itemSeqno));
				MtCall.callCancelPromotion(e.getOrg_code(), chBillno, 	 "/act/retail/discount/batchdelete");
			} catch (ServiceException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}	
			
	}

}
