/*
 * Extends BaseServiceIntf with operation-log writing and a JSON key translation helper. Both write
 * methods return void and may throw any Exception.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface OperationLogService extends BaseServiceIntf {

    /**
     * Receives head records and a new object both before and after the operation, with the raw
     * entity Class, operation, title and companyId. It returns nothing, so a failure reaches the
     * caller only if it is thrown.
     */
    public void saveOperationLog(ServiceSession serviceSession, Class entityClass, JSONArray headRecordsBefore, JSONObject newObjectBefore,
                                 JSONArray headRecordsAfter, JSONObject newObjectAfter, String operation, String title, String companyId) throws Exception;

    /**
     * Takes a single JSONArray and, unlike saveOperationLog, no session.
     */
    public void importInsertOperationLog(JSONArray queryGoodsSql) throws Exception;

    /**
     * Declares no checked exception; it returns a JSONObject built from the input object and
     * columnsName.
     */
    public JSONObject translateJsonKey(JSONObject jsonObject, JSONObject columnsName);

}
