/*
 * Manages dictionary types and their detail rows on top of the master-slave component. checkexist
 * and getddcountbyddcode report whether a detail code is already used within a type, optionally
 * ignoring one record. doSave stamps each row and captures the stored state of rows flagged for
 * update. It then saves the batch and logs each update, using the field labels from
 * getBeanFiledJson.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.common.DictDetailBean;
import com.calnotor.omp.work.entity.common.DictTypeBean;
import com.calnotor.omp.work.service.DicttypeService;
import com.calnotor.omp.work.service.OperationLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.dicttype")
public class DicttypeServiceImpl extends MasterSlaveComponent<DictTypeBean> implements DicttypeService {

    /**
     * Receives the before and after data once doSave finishes the save.
     */
    @Autowired
    OperationLogService operationLogService;

    @Override
    public ServiceResponse checkexist(ServiceSession session, String param) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "session");
        }
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "param");
        }
        // param arrives as a JSON string. A missing ddcode or dtcode throws ServiceException
        // instead of returning a failure response like the null checks above.
        JSONObject jsonparam = JSONObject.parseObject(param);

        if (StringUtils.isEmpty(jsonparam.get("ddcode"))) {
            throw new ServiceException("10000", "{0} is NULL ", "ddcode");
        }

        if (StringUtils.isEmpty(jsonparam.get("dtcode"))) {
            throw new ServiceException("10000", "{0} is NULL ", "dtcode");
        }
        // A given ph_key excludes that record. Editing a detail that keeps its own code therefore
        // counts 0 and reports "N".
        long count = getddcountbyddcode(jsonparam.getString("ph_key"), jsonparam.getString("ddcode"), jsonparam.getString("dtcode"));
        JSONObject isexist = new JSONObject();
        if (count == 0) {
            isexist.put("isexist", "N");
        } else {
            isexist.put("isexist", "Y");
        }
        return ServiceResponse.buildSuccess(isexist);
    }

    @Override
    public long getddcountbyddcode(String phkey, String ddcode, String dtcode) throws Exception {
        // Counts DictDetailBean rows having both codes. A non-empty phkey must parse as a long, or
        // NumberFormatException is thrown.
        Criteria criteria = Criteria.where("ddcode").is(ddcode).and("dtcode").is(dtcode);

        if (phkey != null && !phkey.equals("")) {
            criteria.and("ph_key").ne(Long.parseLong(phkey));
        }
        Query query = new Query(criteria);
        FMybatisTemplate storage = null;
        long i = 0;
        try {
            // The storage handle is released in finally even if counting fails.
            storage = (FMybatisTemplate)getStorageOperations();
            i = storage.count(query,DictDetailBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return i;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {

        JSONArray returnarray = null;
        JSONObject oldjson = null;
        JSONArray oldarray = new JSONArray();
        for (int i = 0; i < jsonarray.size(); i++) {
            // Every row gets the fixed billmoduleid before its flag is checked or the save runs.
            jsonarray.getJSONObject(i).put("billmoduleid", "7001102");
            JSONObject json = jsonarray.getJSONObject(i);
            // Only rows flagged "U", in any case, have their stored state read by ph_key through
            // the inherited get, keeping its "dicttype" part. The read must come before the save
            // below changes that record.
            if ("U".equalsIgnoreCase(json.getString("flag"))) {
                JSONObject jsonparam = new JSONObject();
                jsonparam.put("ph_key", json.getString("ph_key"));
                ServiceResponse old = super.get(session,jsonparam);
                oldjson = ((JSONObject)old.getData()).getJSONObject("dicttype");
                oldarray.add(oldjson);

            }
        }

        // The whole array is saved once, after every old record has been read. Each "U" row is
        // logged against that same result.
        returnarray = super.doSave(session, jsonarray);
        // oldarray holds one entry per "U" row, in input order, so a batch with no updates writes
        // no log.
        for (int i = 0; i < oldarray.size(); i++) {
            operationLogService.saveOperationLog(session,getBeanClass(), jsonarray, oldarray.getJSONObject(i),returnarray, getBeanFiledJson(), "dicttype", "dictdetail", "dtcode");
        }

        return returnarray;
    }

    /**
     * 描述：构造字段名与中文描述的对照JSON，包括明细(dictdetail)字段，供操作日志使用
     * @return JSONObject类型
     */
    private JSONObject getBeanFiledJson() {
        JSONObject beanJson = new JSONObject();
        beanJson.put("ph_key", "物理主键");
        beanJson.put("dgcode", "分组代码");
        beanJson.put("dtcode", "字典分类");
        beanJson.put("dtname", "中文名称");
        beanJson.put("dtename", "英文名称");
        beanJson.put("dtflag", "状态(Y/N)");
        beanJson.put("dtlength", "代码长度");
        beanJson.put("dtisauto", "是否自动编码");
        beanJson.put("dtissys", "是否系统定义");
        beanJson.put("dtothersprodef", "明细其他属性定义");
        beanJson.put("dtdelchecktab", "删除判断表名");

        JSONObject dictDetailJson = new JSONObject();
        dictDetailJson.put("ph_key", "明细物理主键");
        dictDetailJson.put("dtcode", "明细字典分类");
        dictDetailJson.put("ddcode", "明细代码");
        dictDetailJson.put("ddname", "明细中文名称");
        dictDetailJson.put("ddename", "明细英文名称");
        dictDetailJson.put("ddvalue", "明细值");
        dictDetailJson.put("ddflag", "明细状态");
        dictDetailJson.put("ddpcode", "明细上级代码");
        dictDetailJson.put("ddislast", "明细是否末级");
        dictDetailJson.put("ddorderno", "明细排序序号");
        dictDetailJson.put("ddissys", "明细是否系统默认");
        dictDetailJson.put("ddnpro1", "明细数字属性1");
        dictDetailJson.put("ddnpro2", "明细数字属性2");
        dictDetailJson.put("ddnpro3", "明细数字属性3");
        dictDetailJson.put("ddnpro4", "明细数字属性4");
        dictDetailJson.put("ddnpro5", "明细数字属性5");
        dictDetailJson.put("ddcpro1", "明细字符属性1");
        dictDetailJson.put("ddcpro2", "明细字符属性2");
        dictDetailJson.put("ddcpro3", "明细字符属性3");
        dictDetailJson.put("ddcpro4", "明细字符属性4");
        dictDetailJson.put("ddcpro5", "明细字符属性5");
        // Detail labels are nested under "dictdetail", the same name doSave passes to
        // saveOperationLog together with the dtcode link field.
        beanJson.put("dictdetail", dictDetailJson);

        return beanJson;
    }


}
