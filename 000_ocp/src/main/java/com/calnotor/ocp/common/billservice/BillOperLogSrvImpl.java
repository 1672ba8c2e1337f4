/*
 * Records bill operations as operation-log rows. The two shorter log overloads take the operator,
 * tenant, module and bill number from the bill and pass them to the full overload. That overload
 * builds one row with a new unique key and the current time, then inserts it through the storage
 * bean.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.OperationLogBean;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.Date;

/** Writes each bill operation as a row of the operation log (OperationLogBean). */
public class BillOperLogSrvImpl implements BillOperLogService {

	@Override
	public void log(String action, String memo, BillAbstractHeadBean bill) {
		log(bill.getLastmodby(), bill.getLastmodby_name(), action, memo, bill);
	}

	@Override
	public void log(String oper, String operName, String action, String memo, BillAbstractHeadBean bill) {
		log(bill.getEnt_id(), oper, operName, bill.getBillmoduleid(), bill.getBillno(), action, memo);
	}

	@Override
	public void log(long ent_id, String oper, String operName, String billmoduleid, String billno, String action,
			String memo) {
		OperationLogBean row = new OperationLogBean();
		row.setPh_key(UniqueID.getUniqueID());
		row.setEnt_id(ent_id);
		row.setUsercode(oper);
		row.setUsername(operName);
		row.setBillmoduleid(billmoduleid);
		row.setBillno(billno);
		// The action is stored in the billstatus column.
		row.setBillstatus(action);
		row.setMemo(memo);
		row.setUpdatadate(new Date());
		FStorageOperations storage = SpringBeanFactory.getBean(BasicComponent.STORAGE, FStorageOperations.class);
		try {
			storage.insert(row);
		} finally {
			// Released in finally, so the storage is freed even when the insert throws.
			storage.destroy();
		}
	}
}
