/*
 * Serves dictionary lookups and keeps category ancestry tags in sync. getbydictgroupcode splits
 * the requested groups into two sets. Groups listed in the static omddictkey go to the master-data
 * service, and the rest are queried locally. It then buckets every row by dict_group_code. When a
 * module code is known, it trims groups and gathers per-column properties from the bymodule and
 * bymodulefield groups. synccategoryrely walks the matchLevel, dicturi and dictkey lists in step
 * and hands each fetched level to doSyncCategoryRely, which writes one tag per leaf holding its
 * ancestor chain.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.DictBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeTagBean;
import com.calnotor.omp.work.service.DictService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.dict")
public class DictServiceImpl extends BasicComponentService<DictBean> implements DictService {

    // 字典查询使用OMD
    static String[] omddictkey = new String[]{"corp", "pay_mode"};
    /**
     * Enterprise id put into the session that quartSyncCategoryRely builds; tag keys written
     * during that run start with it.
     */
    long default_ent_id;
    /**
     * Static, so one flag covers every instance: a scheduled sync that starts while another is
     * running returns at once.
     */
    static boolean isQuartzRun = false;

    /**
     * These three lists are read by index in synccategoryrely: the i-th matchLevel entry goes with
     * dicturi and dictkey at the same i, so after splitting they need the same length and order.
     */
    List<String> matchLevel = null;
    List<String> dicturi = null;
    List<String> dictkey = null;
    /**
     * Raw comma-separated form of the groups served by the master-data service, as last
     * configured.
     */
    String omdkeys = null;

    public String getOmdkeys() {
        return omdkeys;
    }

    /**
     * Splits into the static omddictkey, which replaces it for every instance, e.g.
     * "corp,pay_mode,unit" gives three keys; null or empty input stores omdkeys but keeps the old
     * array.
     */
    public void setOmdkeys(String omdkeys) {
        this.omdkeys = omdkeys;
        if (!StringUtils.isEmpty(this.omdkeys)) {
            omddictkey = this.omdkeys.split(",");
        }
    }

    public List<String> getMatchLevel() {
        return matchLevel;
    }

    /**
     * Each entry may hold several comma-separated names, flattened in order, e.g. ["a,b","c"]
     * becomes [a,b,c]; null stays null, and synccategoryrely then skips every level.
     */
    public void setMatchLevel(List<String> matchLevel) {
        if (matchLevel != null) {
            this.matchLevel = new ArrayList<>();
            Iterator<String> iter = matchLevel.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String[] ss = key.split(",");
                for (String s : ss) {
                    this.matchLevel.add(s);
                }
            }
        } else {
            this.matchLevel = matchLevel;
        }
    }

    public List<String> getDicturi() {
        return dicturi;
    }

    /**
     * Flattened the same way as matchLevel; after splitting, its order must line up with
     * matchLevel entry for entry.
     */
    public void setDicturi(List<String> dicturi) {
        if (dicturi != null) {
            this.dicturi = new ArrayList<>();
            Iterator<String> iter = dicturi.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String[] ss = key.split(",");
                for (String s : ss) {
                    this.dicturi.add(s);
                }
            }
        } else {
            this.dicturi = dicturi;
        }
    }

    public List<String> getDictkey() {
        return dictkey;
    }

    /**
     * Flattened like matchLevel; the i-th key is logged with the i-th level and passed with it to
     * the master-data fetch.
     */
    public void setDictkey(List<String> dictkey) {
        if (dictkey != null) {
            this.dictkey = new ArrayList<>();
            Iterator<String> iter = dictkey.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String[] ss = key.split(",");
                for (String s : ss) {
                    this.dictkey.add(s);
                }
            }
        } else {
            this.dictkey = dictkey;
        }
    }

    public long getDefault_ent_id() {
        return default_ent_id;
    }

    public void setDefault_ent_id(long default_ent_id) {
        this.default_ent_id = default_ent_id;
    }

    /**
     * Reads is_parent flags. Null and "" give null. Numbers are true only when intValue is 1, so 2
     * gives false and 1.9 gives true. Strings accept only "true", "false", "1" and "0". Anything
     * else throws JSONException.
     */
    public Boolean getBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value instanceof String) {
            String str = (String) value;
            if (str.length() == 0) {
                return null;
            }
            if ("true".equals(str)) {
                return Boolean.TRUE;
            }
            if ("false".equals(str)) {
                return Boolean.FALSE;
            }
            if ("1".equals(str)) {
                return Boolean.TRUE;
            }
            if ("0".equals(str)) {
                return Boolean.FALSE;
            }
        }
        throw new JSONException("can not cast to int, value : " + value);
    }

    /**
     * Replaces the static omddictkey from the "group" array for all callers until it changes
     * again. A present but null "group" sets it to null, and an absent key leaves it unchanged.
     * The response carries the array now in force.
     */
    public ServiceResponse setomddictgroupcode(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (jsonparam.containsKey("group")) {
            JSONArray array = jsonparam.getJSONArray("group");
            if (array != null) {
                omddictkey = array.toArray(new String[array.size()]);
            } else {
                omddictkey = null;
            }
        }
        return ServiceResponse.buildSuccess(omddictkey);
    }

    /**
     * Returns a JSON object keyed by dict_group_code, each value holding that group's rows. The
     * request must carry dict_group_code or modulecode.
     */
    @Override
    public ServiceResponse getbydictgroupcode(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        String idkey = "dict_group_code";
        if (StringUtils.isEmpty(jsonparam.get(idkey)) && StringUtils.isEmpty(jsonparam.get("modulecode"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", idkey);
        }

        // 如果有module_code,则取出自定义的字段一并返回
        if (!StringUtils.isEmpty(jsonparam.get("modulecode"))) {
            // With a module code, two configuration groups are also loaded. bymodule says which
            // codes of another group a module keeps, and bymodulefield holds per-column
            // properties. Both are consumed further down.
            jsonparam.put("dict_group_code", jsonparam.getString(idkey) + ",bymodule,bymodulefield");
        }

        String[] dict_group_codes = jsonparam.getString(idkey).split(",");

        String modulecode = getParamWithCheck(jsonparam, "modulecode", false, "");

        // 返回字段中追加dict_group_code，用于结果按分组归类
        if (jsonparam.containsKey("fields")) {
            // Appending dict_group_code to the requested fields makes every row carry its group,
            // which the bucketing step uses as its key.
            jsonparam.put("fields", jsonparam.getString("fields") + "," + idkey);
        }

        StringBuffer omddict = new StringBuffer();
        List<String> ompdict = new ArrayList<>();

        String dictgroups = "";
        for (String dgroup : dict_group_codes) {
            String group = dgroup;
            // An entry like "unit-M1" means group unit for module M1. It overrides modulecode for
            // the rest of the call and queues bymodule so that module's filter rows get loaded.
            if (dgroup.contains("-")) {
                group = dgroup.split("-")[0];
                modulecode = dgroup.split("-")[1];
                jsonparam.put("modulecode", modulecode);
                ompdict.add("bymodule");
            }

            dictgroups += group + ",";
            // Groups named in omddictkey are fetched together in one master-data call; every other
            // group is queried separately below.
            if (Utils.stringArrayContainsKey(omddictkey, group, true)) {
                omddict.append(group + ",");
            } else {
                ompdict.add(group);
            }
        }

        JSONArray alllist = new JSONArray();

        if (omddict.length() > 0) {
            // Drops the trailing comma, e.g. "corp,pay_mode," becomes "corp,pay_mode".
            omddict.setLength(omddict.length() - 1);
            jsonparam.put(idkey, omddict.toString());
            JSONArray array = MasterDataServiceImpl.getInstance().getByDictGroupCode(session, jsonparam);
            if (array != null) {
                alllist.addAll(array);
            }
        }

        if (ompdict.size() > 0) {
            JSONObject json = new JSONObject();
            json.put("fields", jsonparam.get("fields"));
            json.put("order_field", "dict_group_code,ddorderno,code");
            // Each group is first looked up under the session's enterprise, and ent_id 0 is tried
            // only when that finds nothing. Enterprise rows therefore replace the shared ones
            // rather than merging with them.
            for (String group : ompdict) {
                // Reset on every pass because a previous fallback left ent_id at 0.
                json.put("ent_id", session.getEnt_id());
                json.put(idkey, group);
                List<Map<String, Object>> list = doSearchForMap(json, getBeanClass(), null);
                if (list != null && list.size() > 0) {
                    alllist.addAll(list);
                } else {
                    json.put("ent_id", 0);
                    list = doSearchForMap(json, getBeanClass(), null);
                    if (list != null) {
                        alllist.addAll(list);
                    }
                }

            }
        }

        // Buckets rows by their dict_group_code, keeping their order within each group.
        JSONObject json = new JSONObject();
        for (int i = 0; i < alllist.size(); i++) {
            JSONObject jsn = alllist.getJSONObject(i);
            String group = jsn.getString(idkey);
            if (!json.containsKey(group)) {
                json.put(group, new JSONArray());
            }
            json.getJSONArray(group).add(jsn);
        }

        // The trimming steps run only when a module code came from the request or from a dashed
        // group entry.
        if (!modulecode.equals("")) {

            // Consider a bymodule row with code "M1-color" and name "R,G" while the module is M1.
            // Group color is cut to its rows coded R then G, in name order, taking only the first
            // row that matches each code. Codes with no row are skipped.
            if (!StringUtils.isEmpty(json.get("bymodule")) && json.getJSONArray("bymodule").size() > 0) {
                //先过滤出模块代码所需要的bymodule数据
                for (int i = 0; i < json.getJSONArray("bymodule").size(); i++) {
                    JSONObject row_bymodule = json.getJSONArray("bymodule").getJSONObject(i);
                    // 1.判断模块代码与这一行的模块代码是否一致
                    if (modulecode.equals(row_bymodule.getString("code").split("-")[0])) {
                        //取出对应对应要取出的key
                        String key_bymodule = row_bymodule.getString("code").split("-")[1];
                        //bymodule的code表里有定义更详细的取数维度
                        if (!StringUtils.isEmpty(json.get(key_bymodule)) && json.getJSONArray(key_bymodule).size() > 0) {
                            //如果取到了对应的维度,拼接返回的字段中不需要bymodule数据，取对应dictgroupcode的值返回
                            JSONArray _bymoduledata = new JSONArray();

                            //根据维度中对应name中取出相应的值
                            String[] key_val = row_bymodule.getString("name").split(",");

                            if (key_val != null && key_val.length > 0) {
                                for (String singleval : key_val) {
                                    for (int k = 0; k < json.getJSONArray(key_bymodule).size(); k++) {
                                        if (singleval.equals(json.getJSONArray(key_bymodule).getJSONObject(k).getString("code"))) {
                                            _bymoduledata.add(json.getJSONArray(key_bymodule).get(k));
                                            break;
                                        }
                                    }
                                }
                                // Only a non-empty selection replaces the group, so a name list
                                // matching nothing leaves the group whole.
                                if (_bymoduledata.size() > 0) {
                                    json.put(key_bymodule, _bymoduledata);
                                }
                            }
                        }
                    }
                }
                json.remove("bymodule");
            }

            //根据模块代码过滤出自定义字段
            if (!StringUtils.isEmpty(json.get("bymodulefield")) && json.getJSONArray("bymodulefield").size() > 0) {
                Map<String, Object> customitems = new HashMap<>();
                for (int i = 0; i < json.getJSONArray("bymodulefield").size(); i++) {
                    JSONObject row_bymodule = json.getJSONArray("bymodulefield").getJSONObject(i);
                    // Codes take the form module-column-property. For example, "M1-qty-width" with
                    // name "80" adds {width: "80"} to customitems.qty. Rows with another part
                    // count or another module are ignored.
                    String[] str_keys = row_bymodule.getString("code").split("-");
                    // 1.判断模块代码与这一行的模块代码是否一致; 2.检查这一行的code是否存在列及属性
                    if (str_keys.length == 3 && modulecode.equals(str_keys[0])) {
                        String colname = str_keys[1];
                        String prop = str_keys[2];
                        Map<String, Object> itemprop = new HashMap<>();
                        itemprop.put(prop, row_bymodule.get("name"));
                        List<Map<String, Object>> customitem = null;
                        if (customitems.containsKey(colname)) {
                            customitem = (List<Map<String, Object>>) customitems.get(colname);
                        } else {
                            customitem = new ArrayList<>();
                        }
                        customitem.add(itemprop);
                        customitems.put(colname, customitem);
                    }
                }

                // bymodulefield is always dropped here; customitems appears only when at least one
                // row matched.
                json.remove("bymodulefield");
                if (customitems.keySet().size() > 0) {
                    json.put("customitems", customitems);
                }

            }

        }
        return ServiceResponse.buildSuccess(json);
    }

    // 同步CategoryRely定义
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse synccategoryrely(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        // Taken once, so each level's elapsed time counts from the start of the whole call, not
        // from that level's own fetch.
        long starttime = System.currentTimeMillis();
        JSONObject json = new JSONObject();

        if (!StringUtils.isEmpty(matchLevel)) {
            for (int i = 0; i < matchLevel.size(); i++) {
                // Set on every pass because the same jsonparam object goes to each fetch.
                jsonparam.put("fields", "code,name,parent_id,is_parent,jygs");
                // When array is null, the level is logged and recorded with a total of 0.
                JSONArray array = MasterDataServiceImpl.getInstance().getAllDictLevel(session, jsonparam, dicturi.get(i).toString(), dictkey.get(i).toString());
                getLogger().info(String.format("QuartzSync:%s:%d", dictkey.get(i).toString(), array != null ? array.size() : 0));

                JSONObject jsonlev = new JSONObject();
                jsonlev.put("total", array != null ? array.size() : 0);
                // The tag key uses the lowercased level name, while the result object is keyed by
                // the level name as configured.
                jsonlev.put("update", doSyncCategoryRely(session, array, matchLevel.get(i).toLowerCase()));
                jsonlev.put("elapsed", (System.currentTimeMillis() - starttime) + " ms");
                getLogger().info(String.format("QuartzSync:%s:%s", dictkey.get(i).toString(), jsonlev.toJSONString()));
                json.put(matchLevel.get(i).toString(), jsonlev);
            }
        }

        return ServiceResponse.buildSuccess(json);
    }

    ////////////////////////////定时任务///////////////////////////
    public void quartSyncCategoryRely() throws Exception {
        // 防止下一次被调用
        if (isQuartzRun) {
            return;
        }
        // The flag is cleared in finally, so a failed run does not block later runs.
        try {
            isQuartzRun = true;
            // A fresh session carrying only default_ent_id and an empty parameter object; the
            // levels to sync come from the configured lists.
            ServiceSession session = new ServiceSession();
            session.setEnt_id(default_ent_id);
            JSONObject jsonparam = new JSONObject();
            ServiceResponse resp = synccategoryrely(session, jsonparam);
            getLogger().info("QuartzSync:".concat(((JSONObject) resp.getData()).toString()));
        } finally {
            isQuartzRun = false;
        }
    }

    ////////////////////////////内部方法///////////////////////////
    public int doSyncCategoryRely(ServiceSession session, JSONArray array, String ckey) throws Exception {
        // A level whose fetch returned nothing updates no tags.
        if (array == null) {
            return 0;
        }

        int count = 0;
        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();

            // The database clock is read once, so every tag written in this pass gets the same
            // tmdd.
            Map<String, Object> utcmap = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
            long utctime = Long.parseLong(utcmap.get("utctime").toString());
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Parent nodes are skipped; only leaves get tags.
                if (getBoolean(json.get("is_parent"))) {
                    continue;
                }

                String code = json.getString("code");
                StringBuffer sb = new StringBuffer(code + ",");

                String parent = json.getString("parent_id");
                String corp_id = json.getString("jygs");
                // Walks up the tree. For example, leaf A3 with parent A2, where A2's parent is A1
                // and A1's parent is "0", gives "A3,A2,A1". Parents match by code ignoring case
                // and only within the same jygs. The walk stops at an empty or "0" parent or at
                // one not in the array.
                while (!StringUtils.isEmpty(parent) && !"0".equals(parent)) {
                    boolean exist = false;
                    for (int j = 0; j < array.size(); j++) {
                        JSONObject jsn = array.getJSONObject(j);
                        if (parent.equalsIgnoreCase(jsn.getString("code")) && corp_id.equalsIgnoreCase(jsn.getString("jygs"))) {
                            sb.append(jsn.getString("code") + ",");
                            exist = true;
                            parent = jsn.getString("parent_id");
                            break;
                        }
                    }

                    if (!exist) {
                        break;
                    }
                }
                sb.setLength(sb.length() - 1);
                String level = sb.toString();
                // A leaf with no ancestor found yields only its own code and gets no tag.
                if (code.equalsIgnoreCase(level)) {
                    continue;
                }

                // Key is ent_id.corp.ckey.%.code, e.g. 1.C01.brand.%.A3; the literal % fills the
                // slot that setOrg_code also sets to "%".
                String key = session.getEnt_id() + "." + corp_id + "." + ckey + ".%." + code;
                Criteria criteria = Criteria.where("tag_key").is(key);
                Query query = new Query(criteria);
                EvtScopeTagBean tag = storage.selectOne(query, EvtScopeTagBean.class);
                if (tag == null) {
                    tag = new EvtScopeTagBean();
                    tag.setCorp_id(corp_id);
                    tag.setTag_key(key);
                    tag.setCkey(ckey);
                    tag.setOrg_code("%");
                    tag.setTag_code(code);
                    tag.setTag_rely(level);
                    tag.setNoid(0);
                    tag.setTmdd(utctime);
                    tag.initInsertMember(session);
                    storage.insert(tag);
                    count++;
                } else if (!level.equalsIgnoreCase(tag.getTag_rely())) {
                    Update upt = new Update();
                    upt.set("tag_rely", level);
                    upt.set("tmdd", utctime);
                    tag.initInsertMember(session);
                    storage.update(query, upt, EvtScopeTagBean.class);
                    count++;
                }
            }
        } finally {
            // Storage is released even when a read or write fails.
            if (storage != null) {
                storage.destroy();
            }
        }
        return count;
    }

}
