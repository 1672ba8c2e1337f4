/*
 * Gives bill services the same in-place virtual-field filling, through the shared filter service
 * bean, and returns the object it was passed.
 */
package com.calnotor.ocp.entity.filter;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.util.OcpApplicationContext;

import java.util.List;
import java.util.Map;

public class EntityFilterBillComponet<T extends BillAbstractHeadBean> extends BillCommonServiceImpl<T>{

	protected Object filter(Object data,Class<?> objClass) {
		// Data declared as a Map class is returned unchanged.
		if (Map.class.isAssignableFrom(objClass)) {
			return data;
		}
		
		IEntityFilterService ifsrv = (IEntityFilterService)OcpApplicationContext.getInstance().getBean(EntityFilterConfig.nameFilterSrv);
		
		// A non-empty list is filled row by row through the list overload, and a single object
		// through the object overload.
		if (data instanceof List) {
			List<?> list = (List)data;
			
			if (list == null || list.isEmpty()) {
				return data;
			} else {
				ifsrv.filter(list, objClass);
			}
		} else {
			ifsrv.filter(data, objClass);
		}
		
		return data;
	}
}
