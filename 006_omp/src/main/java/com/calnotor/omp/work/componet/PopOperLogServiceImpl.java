/*
 * Writes operation log rows. Each short insertlog overload passes null for every field it does not
 * take and delegates to the full-argument form. That form copies the enterprise id, user code and
 * user name from the session. It adds a fresh unique key and the current time, then stores the
 * bean through insertlog(PopOperLogBean). Every overload runs with REQUIRED propagation, so a log
 * write joins the caller's transaction when one is active.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.work.entity.common.PopOperLogBean;

import java.util.Date;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "omp.work.popoperlog")
public class PopOperLogServiceImpl extends BasicComponentService<PopOperLogBean> {
	
	public static PopOperLogServiceImpl getInstance() {
		return SpringBeanFactory.getBean("omp.work.popoperlog", PopOperLogServiceImpl.class); 
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insertlog(PopOperLogBean log) {
		this.getStorageOperations().insert(log);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insertlog(ServiceSession session, String billno, String opertype) {
		this.insertlog(session, billno, opertype, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insertlog(ServiceSession session, String billno, String opertype, String keytype, String relationkey) {
		// keytype and relationkey fill the fourth and fifth positions; keycontent, memo and all
		// ten content fields stay null.
		this.insertlog(session, billno, opertype, keytype, relationkey, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insertlog(ServiceSession session, String billno, String opertype, String keytype, String relationkey, String memo) {
		// memo goes into the seventh position of the full overload, so keycontent, in the sixth,
		// stays null here.
		this.insertlog(session, billno, opertype, keytype, relationkey, null, memo, null, null, null, null, null, null, null, null, null, null);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertlog(ServiceSession session, String billno, String opertype, String keytype, String relationkey, String keycontent, String memo) {
		this.insertlog(session, billno, opertype, keytype, relationkey, keycontent, memo, null, null, null, null, null, null, null, null, null, null);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insertlog(ServiceSession session, String billno, String opertype, String keytype, String relationkey, String keycontent, String memo, String content1, String content2, String content3, String content4, String content5, String content6, String content7, String content8, String content9, String content10) {
		PopOperLogBean log = new PopOperLogBean();
		
		// The session must not be null; a null session fails here with a NullPointerException
		// before anything is stored.
		log.setEnt_id(session.getEnt_id());
		log.setOper(session.getUser_code());
		log.setOper_name(session.getUser_name());
		// Each call gets a new ph_key, so logging the same billno and opertype twice stores two
		// separate rows.
		log.setPh_key(UniqueID.getUniqueID());
		log.setPh_timestamp(new Date());
		
		log.setBillno(billno);
		log.setOpertype(opertype);
		log.setKeytype(keytype);
		log.setRelationkey(relationkey);
		log.setKeycontent(keycontent);
		log.setMemo(memo);
		
		log.setContent1(content1);
		log.setContent2(content2);
		log.setContent3(content3);
		log.setContent4(content4);
		log.setContent5(content5);
		log.setContent6(content6);
		log.setContent7(content7);
		log.setContent8(content8);
		log.setContent9(content9);
		log.setContent10(content10);
		
		this.insertlog(log);
	}
}
