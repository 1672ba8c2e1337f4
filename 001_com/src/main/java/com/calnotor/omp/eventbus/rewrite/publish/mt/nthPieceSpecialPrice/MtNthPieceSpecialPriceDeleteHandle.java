/*
 * Cancels MT nth-piece discount activities. delete takes a source bill, lists its publish records
 * and passes each record whose channel id is "MT" to deleteByChBillno. That method reloads the
 * record by channel bill number and takes the item seqno from the last "_" segment of its bill
 * number. It loads that scope item to get the org code, then calls the cancel endpoint. fso is
 * shared by both methods.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.nthPieceSpecialPrice;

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

@Component("mt.nthPieceSpecialPrice.delete")
public class MtNthPieceSpecialPriceDeleteHandle implements ActivityDelete {
	@Autowired
	IEventService eventService;
	/**
	 * This runs as the object is built, so a Spring bean named "StorageOperation" must already be
	 * available when this component is created.
	 */
	FStorageOperations fso = getFMybatisTemplate("StorageOperation");
	
	private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName,
				FMybatisTemplate.class);
	}

	@Override
	public void delete(long entId, String billno) {
		List<PublishBillnoBean> publishBillnos=PublishDataStore.listPublishBySrcBillno(fso,entId, billno);
	       // No publish record at all for the source bill is an error (80000). A bill whose
	       // records are all on other channels passes this check and cancels nothing.
	       if(publishBillnos.size()==0)
	    	   throw new ServiceException("80000","没有找到单据[{0}]对应的美团单号,无法删除美团活动",billno);
	       for(PublishBillnoBean publishBillno:publishBillnos) {
	    	   if(publishBillno.getCh_id().equals("MT"))
	    		   deleteByChBillno(entId, publishBillno.getPublish_billno(),billno);
		      // 如果发布到其他渠道，实现这个渠道的删除方式，一般是调用接口删除
	       }
	}
	
	@Override
	public void deleteByChBillno(long entId, String chBillno,String billno) {
		try {
		      //获取发布表的记录
		    PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso,entId, chBillno);
		    if(publishBillnoBean==null)
		    	throw new ServiceException("80000","没有找到促销对应的美团单号,无法删除美团活动",billno);
			// For a bill number such as "5001_77_12", the shape the split step gives, the last
			// segment "12" is taken as the item seqno. If that segment is not numeric, parseLong
			// throws NumberFormatException, which is rethrown unchanged.
			String[] bs=publishBillnoBean.getBillno().split("_");
			String itemSeqno=bs[bs.length-1];
		    EvtScopeItemBean e=eventService.get(entId, Long.parseLong(itemSeqno));
		    MtCall.callCancelPromotion(e.getOrg_code(),chBillno,"/act/nth/discount/delete");
		  
		} catch (Exception e) {
			// Errors are printed and passed on, so a failed cancel for one record stops the loop in
			// delete and reaches the caller.
			e.printStackTrace();
			// Runtime exceptions, including ServiceException, keep their own type. Checked
			// exceptions are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
		
	}
	
}
