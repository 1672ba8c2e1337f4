/*
 * Converts a consume-rebate form between a flat editing shape and a nested bill shape with one
 * array per sub-table. toSave stamps fixed defaults, folds the gbgrid and mfgrid rows into
 * popeventdetail with row flags, and wraps the account, store, customer, channel and date fields
 * into one-row arrays marked added or modified. toGet reverses this: it splits popeventdetail back
 * into the two grids, lifts each sub-table's first row to top-level fields, and collects each
 * first row's ph_key into kv. Sending that kv back to toSave is how modified rows keep their
 * existing keys. Neither method touches storage or the session.
 */
package com.calnotor.ocm.membership.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.service.ConsumeRebateService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class ConsumeRebateServiceImpl extends BasicComponent implements ConsumeRebateService {


    /**
     * Mutates and returns the same obj it receives. A non-null billno makes every one-row
     * sub-table "modified", with flag U, the billno and a ph_key taken from kv. A null billno
     * makes them "added".
     */
    @Override
    public JSONObject toSave(ServiceSession session, JSONObject obj) throws Exception {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        obj.put("tpid","");
        obj.put("poplevel","");
        obj.put("rate","0");
        obj.put("isvipzsz","1");
        obj.put("fdresult","4");

        // inputdate, and canceldate on delete, are today's date in yyyy-MM-dd form.
        obj.put("inputdate",simpleDateFormat.format(new Date()));
        String billno=obj.getString("billno");//需要拿到billno,单据流水号
        JSONObject kv = new JSONObject();
        //如果是删除操作
        if("D".equals(obj.get("flag"))){
            // A delete request keeps its D flag and is stamped as cancelled by the fixed admin
            // user. kv stays empty on this path, so every ph_key read from it below is null.
            obj.put("canceldate",simpleDateFormat.format(new Date()));
            obj.put("canceler","admin");
            obj.put("canceler_name","[admin]系统管理员");
            obj.put("billstatus","C");
        }else if((obj.containsKey("kv")&&obj.getJSONObject("kv")!=null)){
            // Otherwise a supplied kv, as built by toGet, marks the whole bill as an update.
            kv = obj.getJSONObject("kv");
            obj.put("flag","U");
        }

        // 价格和购买类型新增数据
        JSONArray popeventdetail = new JSONArray();
        //组合数据至popeventdetail
        if (obj.containsKey("gbgrid")) {
            JSONArray gbgrid = obj.getJSONArray("gbgrid");
            // Example: rows [{ph_key:10, popjoinmodel:N}, {popjoinmodel:Y}, {popjoinmodel:N}] give
            // two details. The first row gets flag D, the second is added unchanged, and the third
            // is dropped.
            for(int i=0;i<gbgrid.size();i++){
                // Re-parsing the row's JSON text makes a separate copy, so the keys added below do
                // not change the caller's gbgrid row.
                JSONObject item= JSON.parseObject(gbgrid.getJSONObject(i).toString());
                item.put("popsetmodel","1");
                item.put("fdmode","0");
                // A row with ph_key already exists in the bill. An explicit D flag is kept as is;
                // otherwise popjoinmodel Y keeps the row as an update and anything else deletes
                // it.
                if(item.containsKey("ph_key")){//判断主键是否存在
                    if(item.containsKey("flag")&&item.get("flag").equals("D")){
                        popeventdetail.add(item);
                    }else {
                        if (item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")) {
                            item.put("flag", "U");
                        } else {
                            item.put("flag", "D");
                        }
                        popeventdetail.add(item);
                    }
                }else {
                    // A new row, without ph_key, is sent only when it joins, and its own flag is
                    // left untouched.
                    if (item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")) {
                        popeventdetail.add(item);
                    }
                }
            }
        }
        if (obj.containsKey("mfgrid")) {
            // Same rules as gbgrid. These rows are tagged popsetmodel 2 with prcmode, and toGet
            // relies on that tag to route them back to mfgrid.
            JSONArray mfgrid = obj.getJSONArray("mfgrid");
            for(int i=0;i<mfgrid.size();i++){
                JSONObject item= JSON.parseObject(mfgrid.getJSONObject(i).toString());
                item.put("popsetmodel","2");
                item.put("prcmode","0");
                if(item.containsKey("ph_key")){
                    if(item.containsKey("flag")&&item.get("flag").equals("D")){
                        popeventdetail.add(item);
                    }else {
                        if (item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")) {
                            item.put("flag", "U");
                        } else {
                            item.put("flag", "D");
                        }
                        popeventdetail.add(item);
                    }
                }else {
                    if (item.containsKey("popjoinmodel") && item.get("popjoinmodel").equals("Y")) {
                        popeventdetail.add(item);
                    }
                }
            }
        }
        System.out.println(popeventdetail.size());
        // Both grids now live only in popeventdetail; the original grid keys are removed so that
        // only the merged list goes out.
        obj.put("popeventdetail",popeventdetail);
        obj.remove("mfgrid");
        obj.remove("gbgrid");

        // 处理不同类型账卡
        JSONArray popruleaccntlimit = new JSONArray();
        JSONArray popruleaccnttypedet = new JSONArray();
        JSONObject accntlimit = new JSONObject();
        // The account-limit sub-table is a one-row array built from top-level fields.
        accntlimit.put("periodlimit",obj.get("periodlimit"));
        accntlimit.put("orderlimit",obj.get("orderlimit"));
        accntlimit.put("accnttype",obj.get("accnttype"));
        //新增或修改转换
        if(billno!=null){
            // The update branch needs the row's ph_key from kv; without a kv the key is null.
            accntlimit.put("flag","U");
            accntlimit.put("billno",obj.get("billno"));
            accntlimit.put("ph_key",kv.get("popruleaccntlimit"));
            accntlimit.put("_state","modified");
        }else{
            accntlimit.put("flag","I");
            accntlimit.put("_state","added");
        }
        popruleaccntlimit.add(accntlimit);
        JSONObject accnttypedet = new JSONObject();
        accnttypedet.put("ratio",obj.get("ratio"));
        //计算规则
        accnttypedet.put("face_mode",obj.get("face_mode"));
        //计算值
        accnttypedet.put("face_val",obj.get("face_val"));
        accnttypedet.put("accnttype",obj.get("accnttype"));
        accnttypedet.put("accnttypename",obj.get("accnttypename"));
        // Copies accnttypename to accnttype_name on the bill itself as well as into the detail
        // row.
        obj.put("accnttype_name",obj.get("accnttypename"));
        obj.put("accnttype",obj.get("accnttype"));
        //修改或新增
        if(billno!=null){
            accnttypedet.put("flag","U");
            accnttypedet.put("billno",obj.get("billno"));
            accnttypedet.put("ph_key",kv.get("popruleaccnttypedet"));
            accnttypedet.put("_state","modified");
        }else {
            accnttypedet.put("_state","added");
            accnttypedet.put("flag","I");
        }
        popruleaccnttypedet.add(accnttypedet);
        obj.put("popruleaccntlimit",popruleaccntlimit);
        obj.put("popruleaccnttypedet",popruleaccnttypedet);
        //适用门店
        JSONArray billmktdetailflag = new JSONArray();
        JSONObject billmktdetail = new JSONObject();
        // One store row. Its group fields are blanked and it carries the same fixed module id as
        // the other scope rows.
        billmktdetail.put("mktid",obj.get("mktid"));
        billmktdetail.put("mktid_name",obj.get("mktid_name"));
        billmktdetail.put("billmoduleid","7009124");
        billmktdetail.put("mktgroup","");
        billmktdetail.put("mktgroup_name","");
        if(billno!=null){
            billmktdetail.put("flag","U");
            billmktdetail.put("billno",obj.get("billno"));
            billmktdetail.put("ph_key",kv.get("billmktdetail"));
            billmktdetail.put("_state","modified");
        }else {
            // The new-bill branch sets only _state on the store row, without a flag.
            billmktdetail.put("_state","added");
        }
        billmktdetailflag.add(billmktdetail);
        obj.put("billmktdetail",billmktdetailflag);

        // 部分客户或全部客户
        JSONArray popeventcustdetflag = new JSONArray();
        JSONObject popeventcustdet = new JSONObject();
        // cust_name comes from custtype_name. toGet maps it back, and also copies custtype into
        // billcust.
        popeventcustdet.put("custtype",obj.get("custtype"));
        popeventcustdet.put("cust_name",obj.get("custtype_name"));
        popeventcustdet.put("billmoduleid","7009124");
        if(billno!=null){
            popeventcustdet.put("_state","modified");
            popeventcustdet.put("flag","U");
            popeventcustdet.put("billno",obj.get("billno"));
            popeventcustdet.put("ph_key",kv.get("popeventcustdet"));
        }else {
            // Only the new-bill customer row also gets tags T and flag I.
            popeventcustdet.put("_state","added");
            popeventcustdet.put("tags","T");
            popeventcustdet.put("flag","I");
        }
        popeventcustdetflag.add(popeventcustdet);
        obj.put("popeventcustdet",popeventcustdetflag);
        //设置有效渠道
        JSONArray billchanneldetailflag = new JSONArray();
        JSONObject billchanneldetail = new JSONObject();
        // One channel row, built the same way as the store row, with blank group fields.
        billchanneldetail.put("chid",obj.get("chid"));
        billchanneldetail.put("chid_name",obj.get("chid_name"));
        billchanneldetail.put("billmoduleid","7009124");
        billchanneldetail.put("chgroup","");
        billchanneldetail.put("chgroup_name","");
        if(billno!=null){
            billchanneldetail.put("_state","modified");
            billchanneldetail.put("flag","U");
            billchanneldetail.put("billno",obj.get("billno"));
            billchanneldetail.put("ph_key",kv.get("billchanneldetail"));
        }else {
            billchanneldetail.put("flag","I");
            billchanneldetail.put("_state","added");
        }
        billchanneldetailflag.add(billchanneldetail);
        obj.put("billchanneldetail",billchanneldetailflag);
        //活动日期数组内容
        JSONArray flag = new JSONArray();
        JSONObject popeventdatedet = new JSONObject();
        // The date row carries no flag in the new-bill branch.
        popeventdatedet.put("billmoduleid","7009124");
        if(billno!=null){
            popeventdatedet.put("_state","modified");
            popeventdatedet.put("flag","U");
            popeventdatedet.put("billno",obj.get("billno"));
            popeventdatedet.put("ph_key",kv.get("popeventdatedet"));
        }else{
            popeventdatedet.put("_state","added");
        }
        //开始日期
        popeventdatedet.put("popsdate",obj.get("validity_sdate"));
        //结束日期
        popeventdatedet.put("popedate",obj.get("validity_edate"));
        //开始时间
        popeventdatedet.put("popstime","00:00");
        //结束时间
        popeventdatedet.put("popetime","23:59");
        flag.add(popeventdatedet);
        obj.put("popeventdatedet",flag);
        System.out.println(obj);
        // The returned object is the caller's obj, changed in place.
        return obj;
    }

    /**
     * Expects the stored nested bill and returns the same object flattened for editing. Its kv
     * output is what toSave expects back for updates.
     */
    @Override
    public JSONObject toGet(ServiceSession session,JSONObject jsonObject) throws Exception {
        //popeventdatedet  popeventcustdet  billchanneldetail  billmktdetail popruleaccnttypedet popruleaccntlimit  popeventdetail
        JSONObject kv = new JSONObject();
        if (jsonObject.containsKey("popeventdetail")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("popeventdetail");
            // An empty popeventdetail is left in place, and neither gbgrid nor mfgrid is created.
            if (jsonArrayDetail.size() > 0) {
                JSONArray gbgrid = new JSONArray();
                JSONArray mfgrid = new JSONArray();
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    // Each detail row must carry popsetmodel, since equals is called on it
                    // directly. Rows with values other than 1 or 2 are dropped.
                    if (o.get("popsetmodel").equals("1")) {
                        gbgrid.add(o);
                    }else if(o.get("popsetmodel").equals("2")){
                        mfgrid.add(o);
                    }
                }
                jsonObject.put("gbgrid",gbgrid);
                jsonObject.put("mfgrid",mfgrid);
                jsonObject.remove("popeventdetail");
            }
        }
        if (jsonObject.containsKey("billmktdetail")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("billmktdetail");
            if (jsonArrayDetail.size() > 0) {
                // The loop breaks after the first row, so only index 0 of each sub-table is read;
                // toSave always writes a single row.
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    // Each kv entry is keyed by its sub-table's name, and toSave reads it back
                    // under the same name.
                    kv.put("billmktdetail",o.get("ph_key"));
                    break;
                }
            }
        }
        if (jsonObject.containsKey("billchanneldetail")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("billchanneldetail");
            if (jsonArrayDetail.size() > 0) {
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    kv.put("billchanneldetail",o.get("ph_key"));
                    break;
                }
            }
        }
        if (jsonObject.containsKey("popeventcustdet")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("popeventcustdet");
            if (jsonArrayDetail.size() > 0) {
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    // billcust and custtype both take the customer type, and custtype_name comes
                    // back from cust_name.
                    jsonObject.put("billcust",o.get("custtype"));
                    jsonObject.put("custtype",o.get("custtype"));
                    jsonObject.put("custtype_name",o.get("cust_name"));
                    kv.put("popeventcustdet",o.get("ph_key"));
                    break;
                }
            }
        }
        // This stays empty and is written over the popruleaccntlimit array at the end, after that
        // array's fields have been copied to the top level. The other sub-table arrays stay as
        // they are.
        JSONObject popruleaccntlimit = new JSONObject();
        if (jsonObject.containsKey("popruleaccntlimit")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("popruleaccntlimit");
            if (jsonArrayDetail.size() > 0) {
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    jsonObject.put("periodlimit",o.get("periodlimit"));
                    jsonObject.put("orderlimit",o.get("orderlimit"));
                    jsonObject.put("accnttype",o.get("accnttype"));
                    kv.put("popruleaccntlimit",o.get("ph_key"));
                    break;
                }
            }
        }

        if (jsonObject.containsKey("popruleaccnttypedet")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("popruleaccnttypedet");
            if (jsonArrayDetail.size() > 0) {
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    jsonObject.put("ratio",o.get("ratio"));
                    jsonObject.put("face_mode",o.get("face_mode"));
                    jsonObject.put("face_val",o.get("face_val"));
                    jsonObject.put("accnttypename",o.get("accnttypename"));
                    kv.put("popruleaccnttypedet",o.get("ph_key"));
                    break;
                }
            }
        }
        if (jsonObject.containsKey("popeventdatedet")) {
            JSONArray jsonArrayDetail = jsonObject.getJSONArray("popeventdatedet");
            if (jsonArrayDetail.size() > 0) {
                for (int i = 0; i < jsonArrayDetail.size(); i++) {
                    JSONObject o = jsonArrayDetail.getJSONObject(i);
                    kv.put("popeventdatedet",o.get("ph_key"));
                    jsonObject.put("validity_sdate",o.get("popsdate"));
                    jsonObject.put("validity_edate",o.get("popedate"));
                    break;
                }
            }
        }
        jsonObject.put("popruleaccntlimit",popruleaccntlimit);
        // kv holds only the ph_keys of sub-tables that were present and non-empty.
        jsonObject.put("kv",kv);
        return jsonObject;
    }
}
