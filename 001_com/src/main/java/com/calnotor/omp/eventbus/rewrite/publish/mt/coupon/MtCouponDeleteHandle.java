/*
 * Cancels MT coupon activities for a bill. delete() finds publish records by source bill number
 * and sends each one on the "MT" channel to deleteByChBillno. deleteByChBillno reloads that record
 * by its external number and takes the scope item seqno from the end of the record's bill number.
 * It then loads the item for its org code and calls "/act/instore/coupon/delete".
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.coupon;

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

@Component("mt.coupon.delete")
public class MtCouponDeleteHandle implements ActivityDelete {

	@Autowired
    IEventService eventService;
    
    /**
     * This is filled at construction through a static lookup of the bean named StorageOperation,
     * not by autowiring.
     */
    FStorageOperations fso = getFMybatisTemplate("StorageOperation");
	
    private FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	@Override
	public void delete(long entId, String billno) {
		 List<PublishBillnoBean> publishBillnos = PublishDataStore.listPublishBySrcBillno(fso, entId, billno);
	       //1.通过推送记录，查找单据对应的外部单号
	       if (publishBillnos.size() == 0) {
	           throw new ServiceException("80000", "没有找到单据[{0}]对应的美团单号,无法删除美团活动", billno);
	       }
	       
	       //2.取到单据后，通过外部单号进行删除操作
	       for (PublishBillnoBean publishBillno : publishBillnos) {
				// Records are handled one by one, so an error on one stops the rest.
				if(publishBillno.getCh_id().equals("MT"))
					deleteByChBillno(entId, publishBillno.getPublish_billno(), billno);
			}
	       
	}
	
	@Override
	public void deleteByChBillno(long entId, String chBillno, String billno) {
		// Every failure here, including the 80000 below, is printed and passed on to the caller,
		// so delete() stops and reports the error.
		try {
	        PublishBillnoBean publishBillnoBean = PublishDataStore.getPublishByPublishBillNo(fso, entId, chBillno);
	        if (publishBillnoBean == null) {
	            throw new ServiceException("80000", "没有找到促销对应的美团单号,无法删除美团活动", billno);
	        }
	        //根据推送记录查询活动详细
	        String[] bs = publishBillnoBean.getBillno().split("_");
	        // The last "_" segment is taken as the seqno. The split step builds bill numbers as
	        // billid_eid_seqno, so "P100_7_3" yields 3. A non-numeric segment throws
	        // NumberFormatException, which is wrapped in a RuntimeException.
	        String itemSeqno = bs[bs.length-1];
	        EvtScopeItemBean e = eventService.get(entId, Long.parseLong(itemSeqno));
			MtCall.callCancelPromotion(e.getOrg_code(), chBillno, "/act/instore/coupon/delete");
		} catch (ServiceException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

}
