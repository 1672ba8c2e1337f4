/*
 * Fetches master data from remote services through RestClientUtils, each request being a JSON
 * string sent with the caller's ServiceSession. The batch methods walk an input array in groups of
 * up to 300 rows, fold each group into one search request, and append every response's result list
 * into one JSONArray. The getAll methods instead page a single query until a page comes back empty
 * or the collected count reaches the reported total. The class holds no fields, so nothing is
 * shared between calls; each method builds its own buffers and condition lists.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.work.service.MasterDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * getInstance looks the bean up by this same name, so the two must be changed together.
 */
@Component("omp.work.omd")
public class MasterDataServiceImpl implements MasterDataService {

    /**
     * Returns the bean the Spring container registered under the component name, for callers that
     * do not get it injected.
     */
    public static MasterDataService getInstance() {
        return SpringBeanFactory.getBean("omp.work.omd", MasterDataService.class);
    }

    // 通过编码获取指定的或者所有的字典表
    public JSONArray getByDictGroupCode(ServiceSession session, JSONObject jsonparam) {
        // Any exception, such as a failed request or a data payload that fails the cast, is
        // printed and becomes null, so callers cannot tell a failure from a response without dict.
        try {
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "omd.dict.getbymultidictgroupcode", jsonparam.toJSONString());
            JSONObject json = (JSONObject)response.getData();
            if (json == null || !json.containsKey("dict")) return null;
            return json.getJSONArray("dict");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the array, key, condkey and fields members of the parameter object and delegates to
     * the five-argument overload, so no searchParam override applies on this path.
     */
    public JSONArray batchQueryGoods(ServiceSession session, JSONObject jsonparam) throws Exception {
        return batchQueryGoods(session, jsonparam.getJSONArray("array"), jsonparam.getString("key"), jsonparam.getString("condkey"), jsonparam.getString("fields"));
    }

    /**
     * Rows are walked in groups of up to 300. Each row's keys make one condition, and a request
     * is sent at every 300th row and at the last row with the group's conditions joined by "$or".
     * With 650 rows, requests go out at indexes 299, 599 and 649, which makes three calls.
     */
    public JSONArray batchQueryGoods(ServiceSession session, JSONArray array, String key, String condkey, String fields, String searchParam) throws Exception {

        // A null array gives null; an empty array gives an empty result and sends no request.
        if (array == null) return null;

        JSONArray itemarray = new JSONArray();
        JSONArray conds = new JSONArray();
        int grpnum = 300; // 最多300个为1组提交
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            // The key list is split again for every row, and empty entries, as from "a,,b", are
            // skipped by the check below.
            String[] fileds = key.split(",");
            JSONObject jsonrelust = new JSONObject();
            for (String cond : fileds) {
                if (!StringUtils.isEmpty(cond)) {
                    // A gbbarcode or gbid value becomes an $or matching it as either barcode or
                    // item_code; if key names both, the later one replaces the earlier $or in this
                    // row's condition.
                    if (!cond.equals("gbbarcode") && !cond.equals("gbid")) {
                        // mfid_name is written as org_code, except that a value of ALL in any
                        // letter case adds no org_code at all.
                        if (cond.equals("mfid_name")) {
                            if (!json.getString(cond).toUpperCase().equals("ALL")) {
                                jsonrelust.put("org_code", json.getString(cond));
                            }
                        } else {
                            jsonrelust.put(cond, json.getString(cond));
                        }
                    } else {
                        List<Map<Object, Object>> list = new ArrayList();
                        Map map = new HashMap();
                        map.put("barcode", json.getString(cond));
                        list.add(map);
                        Map map1 = new HashMap();
                        map1.put("item_code", json.getString(cond));
                        list.add(map1);
                        jsonrelust.put("$or", list);
                    }
                }

            }

            // searchParam is parsed again for each row, and its non-empty org_code and cat_group
            // are written last, so they override an org_code taken from mfid_name.
            if (searchParam != null && !searchParam.equals("")) {
                JSONObject p = JSONObject.parseObject(searchParam);
                if (p.get("org_code") != null && !p.get("org_code").equals(""))
                    jsonrelust.put("org_code", p.getString("org_code"));
                if (p.get("cat_group") != null && !p.get("cat_group").equals(""))
                    jsonrelust.put("cat_group", p.getString("cat_group"));
            }
            conds.add(jsonrelust);

            if ((i + 1) % grpnum == 0 || i + 1 >= array.size()) {
                jsonrelust = new JSONObject();
                jsonrelust.put("$or", conds);
                // conds is reset before the request, so the next group starts empty whether or not
                // this response carries results.
                conds = new JSONArray();
                jsonrelust.put("fields", fields);
                // Only page 1 is asked for with page_size equal to the group size, so each group's
                // request is limited to its first page of up to 300 results.
                jsonrelust.put("page_size", grpnum);
                jsonrelust.put("page_no", 1);
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", jsonrelust.toJSONString());
                jsonrelust = (JSONObject) response.getData();
                // A null response or one without item_business just skips this group's results;
                // nothing else follows in the loop body.
                if (jsonrelust == null || !jsonrelust.containsKey("item_business")) continue;
                itemarray.addAll(jsonrelust.getJSONArray("item_business"));
            }
        }
        return itemarray;
    }

    /**
     * Builds the same per-row conditions and 300-row groups as the searchParam overload, without
     * the org_code and cat_group override.
     */
    public JSONArray batchQueryGoods(ServiceSession session, JSONArray array, String key, String condkey, String fields) throws Exception {

        if (array == null) return null;

        JSONArray itemarray = new JSONArray();
        JSONArray conds = new JSONArray();

        int grpnum = 300; // 最多300个为1组提交

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String[] fileds = key.split(",");
            JSONObject jsonrelust = new JSONObject();
            for (String cond : fileds) {
                if (!StringUtils.isEmpty(cond)) {
                    if (!cond.equals("gbbarcode") && !cond.equals("gbid")) {
                        if (cond.equals("mfid_name")) {
                            if (!json.getString(cond).toUpperCase().equals("ALL")) {
                                jsonrelust.put("org_code", json.getString(cond));
                            }
                        } else {
                            jsonrelust.put(cond, json.getString(cond));
                        }
                    } else {
                        List<Map<Object, Object>> list = new ArrayList();
                        Map map = new HashMap();
                        map.put("barcode", json.getString(cond));
                        list.add(map);
                        Map map1 = new HashMap();
                        map1.put("item_code", json.getString(cond));
                        list.add(map1);
                        jsonrelust.put("$or", list);
                    }
                }

            }
            conds.add(jsonrelust);
            if ((i + 1) % grpnum == 0 || (i + 1) >= array.size()) {
                jsonrelust = new JSONObject();
                jsonrelust.put("$or", conds);
                conds = new JSONArray();
                jsonrelust.put("fields", fields);
                jsonrelust.put("page_size", grpnum);
                jsonrelust.put("page_no", 1);
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", jsonrelust.toJSONString());
                jsonrelust = (JSONObject) response.getData();
                // As above, groups whose response lacks item_business add nothing, and the rest
                // are appended in group order.
                if (jsonrelust == null || !jsonrelust.containsKey("item_business")) continue;
                itemarray.addAll(jsonrelust.getJSONArray("item_business"));
            }

        }

        return itemarray;
    }

    /**
     * Pages the category search 300 rows at a time by writing page_no and page_size into the
     * caller's jsonparam, which keeps the last page's values afterwards. With total_results 650,
     * pages 1, 2 and 3 give 300, 600 and 650 rows, and the loop breaks after page 3.
     */
    public JSONArray getAllCategory(ServiceSession session, JSONObject jsonparam) throws Exception {

        JSONArray array = new JSONArray();
        int total;
        int page_no = 1;
        int page_size = 300;
        while (true) {
            jsonparam.put("page_no", page_no);
            jsonparam.put("page_size", page_size);
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonparam.toJSONString());
            JSONObject json = (JSONObject) response.getData();

            // A null response or one without category ends paging with whatever has been collected
            // so far.
            if (json == null || !(json.containsKey("category"))) return array;

            JSONArray ary = json.getJSONArray("category");

            if (ary == null || ary.size() <= 0) return array;

            page_no++;

            array.addAll(ary);

            // Without total_results the loop keeps requesting the next page until one comes back
            // empty or without category.
            if (!json.containsKey("total_results")) continue;

            // A total_results value that is not an integer makes parseInt throw
            // NumberFormatException out of the method.
            total = Integer.parseInt(json.get("total_results").toString());

            if (array.size() >= total) break;
        }

        return array;
    }

    /**
     * Pages the same way as getAllCategory, but the endpoint comes from uri and each page's list
     * is read from the dictKey member.
     */
    public JSONArray getAllDictLevel(ServiceSession session, JSONObject jsonparam, String uri, String dictKey) throws Exception {

        JSONArray array = new JSONArray();
        int total;
        int page_no = 1;
        int page_size = 300;
        while (true) {
            jsonparam.put("page_no", page_no);
            jsonparam.put("page_size", page_size);
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, uri, jsonparam.toJSONString());
            JSONObject json = (JSONObject) response.getData();

            if (json == null || !(json.containsKey(dictKey))) return array;

            JSONArray ary = json.getJSONArray(dictKey);

            if (ary == null || ary.size() <= 0) return array;

            page_no++;

            array.addAll(ary);

            if (!json.containsKey("total_results")) continue;

            total = Integer.parseInt(json.get("total_results").toString());

            if (array.size() >= total) break;
        }

        return array;
    }

    public JSONArray batchQueryVendor(ServiceSession session, JSONObject jsonparam) throws Exception {
        return batchQueryVendor(session, jsonparam.getJSONArray("array"), jsonparam.getString("key"), jsonparam.getString("condkey"), jsonparam.getString("fields"));
    }

    /**
     * Joins each group's key values into one comma-separated string and sends it as the value of
     * condkey to the vendor search; rows with values A, B and C produce condkey "A,B,C".
     */
    public JSONArray batchQueryVendor(ServiceSession session, JSONArray array, String key, String condkey, String fields) throws Exception {

        if (array == null) return null;

        JSONArray itemarray = new JSONArray();

        int grpnum = 300; // 最多300个为1组提交

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String val = json.getString(key);
            // Rows before a group's last one only add their non-empty value plus a comma; the
            // group's last row adds its value without a comma and triggers the request.
            if ((i + 1) % grpnum != 0 && (i + 1) < array.size()) {
                if (!StringUtils.isEmpty(val)) {
                    sb.append(val);
                    sb.append(",");
                }
                continue;
            }

            //不足300时或者最后一笔

            if (!StringUtils.isEmpty(val)) {
                sb.append(val);
            }

            // When every value in the group was empty the buffer is empty and no request goes out
            // for that group.
            if (sb.length() <= 0) {
                continue;
            }
            json = new JSONObject();
            json.put(condkey, sb.toString());
            json.put("fields", fields);
            json.put("page_size", grpnum);
            json.put("page_no", 1);

            // 清空sb
            sb.delete(0, sb.length());

            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.vendor.search", json.toJSONString());
            json = (JSONObject) response.getData();

            // Vendors from each response are appended in group order; a response without vendor
            // contributes nothing.
            if (json == null || !json.containsKey("vendor")) continue;

            itemarray.addAll(json.getJSONArray("vendor"));
        }
        return itemarray;
    }

    public JSONArray batchQueryCategory(ServiceSession session, JSONObject jsonparam) throws Exception {
        return batchQueryCategory(session, jsonparam.getJSONArray("array"), jsonparam.getString("key"), jsonparam.getString("condkey"), jsonparam.getString("fields"));
    }

    /**
     * Groups and comma-joins values like batchQueryVendor, but each value is a code cut from
     * catcode_name rather than read from key, and the joined codes go to the category search.
     */
    public JSONArray batchQueryCategory(ServiceSession session, JSONArray array, String key, String condkey, String fields) throws Exception {

        if (array == null) return null;

        JSONArray itemarray = new JSONArray();

        int grpnum = 300; // 最多300个为1组提交

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            // The code is taken from catcode_name as the text before the first ']', minus its
            // first character. An empty name throws.
            String name = json.getString("catcode_name");
            String[] str = name.split("]");
            // For "[0101]Food" the split gives "[0101" first, and dropping its first character
            // leaves "0101".
            String val = str[0].substring(1, str[0].length());
            if ((i + 1) % grpnum != 0 && (i + 1) < array.size()) {
                if (!StringUtils.isEmpty(val)) {
                    sb.append(val);
                    sb.append(",");
                }
                continue;
            }
            //不足300时或者最后一笔

            if (!StringUtils.isEmpty(val)) {
                sb.append(val);
            }

            if (sb.length() <= 0) {
                continue;
            }

            json = new JSONObject();
            json.put(condkey, sb.toString());
            json.put("fields", fields);
            json.put("page_size", grpnum);
            json.put("page_no", 1);

            // 清空sb
            sb.delete(0, sb.length());

            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", json.toJSONString());
            json = (JSONObject) response.getData();
            if (json == null || !json.containsKey("category")) continue;

            itemarray.addAll(json.getJSONArray("category"));


        }
        return itemarray;
    }

    public JSONArray batchQueryPp(ServiceSession session, JSONObject jsonparam) throws Exception {
        return batchQueryPp(session, jsonparam.getJSONArray("array"), jsonparam.getString("key"), jsonparam.getString("condkey"), jsonparam.getString("fields"));
    }

    /**
     * Cuts a category code from catcode_name and a brand code from ppcode_name for each row, keeps
     * a comma-joined buffer for each, and per group sends the brand codes to the brand search and
     * the category codes to the category search, both under condkey. Both result lists go into the
     * one returned array, brand entries before category entries within a group.
     */
    public JSONArray batchQueryPp(ServiceSession session, JSONArray array, String key, String condkey, String fields) throws Exception {

        if (array == null) return null;

        JSONArray itemarray = new JSONArray();

        int grpnum = 300; // 最多300个为1组提交

        StringBuffer catsb = new StringBuffer();
        StringBuffer ppsb = new StringBuffer();

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String catname = json.getString("catcode_name");
            String[] catstr = catname.split("]");
            // trim strips spaces around the code, which batchQueryCategory keeps.
            String catval = catstr[0].substring(1, catstr[0].length()).trim();

            String ppname = json.getString("ppcode_name");
            String[] ppstr = ppname.split("]");
            String ppval = ppstr[0].substring(1, ppstr[0].length()).trim();

            if ((i + 1) % grpnum != 0 && (i + 1) < array.size()) {
                if (!StringUtils.isEmpty(ppval)) {
                    ppsb.append(ppval);
                    ppsb.append(",");
                }
                if (!StringUtils.isEmpty(catval)) {
                    catsb.append(catval);
                    catsb.append(",");
                }
                continue;
            }
            //不足300时或者最后一笔

            if (!StringUtils.isEmpty(catval)) {
                catsb.append(catval);
            }

            // A group with no category code is skipped without clearing ppsb, so its brand codes
            // carry over into the next group's brand request.
            if (catsb.length() <= 0) {
                continue;
            }

            JSONObject catjson = new JSONObject();
            catjson.put(condkey, catsb.toString());
            catjson.put("fields", fields);
            catjson.put("page_size", grpnum);
            catjson.put("page_no", 1);

            catsb.delete(0, catsb.length());

            if (!StringUtils.isEmpty(ppval)) {
                ppsb.append(ppval);
            }

            // catsb is already cleared here, so a group with no brand code also drops its prepared
            // category request.
            if (ppsb.length() <= 0) {
                continue;
            }

            JSONObject brandjson = new JSONObject();
            brandjson.put(condkey, ppsb.toString());
            brandjson.put("fields", fields);
            brandjson.put("page_size", grpnum);
            brandjson.put("page_no", 1);

            ppsb.delete(0, ppsb.length());

            // Both requests are sent before either response is read, the brand search first.
            ServiceResponse brandresponse = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", brandjson.toJSONString());
            ServiceResponse catresponse = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", catjson.toJSONString());
            brandjson = (JSONObject) brandresponse.getData();

            catjson = (JSONObject) catresponse.getData();
            if (brandjson != null && brandjson.containsKey("brand")) {
                itemarray.addAll(brandjson.getJSONArray("brand"));
            }

            // The category list is appended after the brand list, so the caller receives both
            // kinds of entries in one array.
            if (catjson == null || !catjson.containsKey("category")) continue;

            itemarray.addAll(catjson.getJSONArray("category"));


        }
        return itemarray;
    }

    /**
     * Takes each row's value from the key field, or, when key is empty, from the code before the
     * first ']' in ppcode_name. Each group's values are sent to the brand search as condkey:
     * {"$in": "a,b"}, one comma-separated string.
     */
    public JSONArray batchQueryBrand(ServiceSession session, JSONArray array, String key, String condkey, String fields) throws Exception {
        if (array == null) return null;

        JSONArray itemarray = new JSONArray();

        int grpnum = 300;

        StringBuffer ppsb = new StringBuffer();

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String val = "";
            if (!StringUtils.isEmpty(key)) {
                val = json.getString(key);
            } else {
                String name = json.getString("ppcode_name");
                String[] str = name.split("]");
                val = str[0].substring(1, str[0].length());
            }

            // A one-row array never reaches the append guarded by size > 1 below, so this gives
            // its single value the trailing comma every other value gets.
            if (array.size() == 1) {
                ppsb.append(val);
                ppsb.append(",");
            }

            if ((i + 1) % grpnum != 0 && (i + 1) < array.size()) {
                if (!StringUtils.isEmpty(val)) {
                    ppsb.append(val);
                    ppsb.append(",");
                }
                continue;
            }
            if (!StringUtils.isEmpty(val) && (array.size() > 1)) {
                ppsb.append(val);
                ppsb.append(",");
            }

            if (ppsb.length() <= 0) {
                continue;
            }

            JSONObject brandjson = new JSONObject();
            JSONObject intemp2 = new JSONObject();
            // Every collected value ends with a comma, so dropping the last character turns "X,Y,"
            // into "X,Y".
            intemp2.put("$in", ppsb.subSequence(0, ppsb.length() - 1));
            brandjson.put(condkey, intemp2);
            brandjson.put("fields", fields);
            brandjson.put("page_size", grpnum);
            brandjson.put("page_no", 1);

            ppsb.delete(0, ppsb.length());

            ServiceResponse brandresponse = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", brandjson.toJSONString());

            brandjson = (JSONObject) brandresponse.getData();

            if (brandjson == null || !brandjson.containsKey("brand")) continue;

            itemarray.addAll(brandjson.getJSONArray("brand"));
        }
        return itemarray;
    }

    /**
     * Matches each group's key values against goods by barcode or by item_code, sending $or of
     * {barcode: {$in: list}} and {item_code: {$in: list}} with the same comma-separated list. A
     * null array or null key returns null before any request.
     */
    public JSONArray batchQueryCombGoods(ServiceSession session, JSONArray array, String key, String fields, String searchParam) throws Exception {
        if (array == null) return null;

        if (key == null) return null;

        JSONArray itemarray = new JSONArray();

        int grpnum = 300; // 最多300个为1组提交

        StringBuffer cmbgood = new StringBuffer();

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);

            String val = json.getString(key);

            // With one row "V" this adds "V,", and the append below adds it again, so the buffer
            // becomes "V,V," and the $in list "V,V".
            if (array.size() == 1) {
                cmbgood.append(val);
                cmbgood.append(",");
            }
            if ((i + 1) % grpnum != 0 && (i + 1) < array.size()) {
                if (!StringUtils.isEmpty(val)) {
                    cmbgood.append(val);
                    cmbgood.append(",");
                }
                continue;
            }

            json = new JSONObject();
            JSONObject intemp = new JSONObject();
            //不足300时或者最后一笔

            if (!StringUtils.isEmpty(val)) {
                cmbgood.append(val);
                cmbgood.append(",");
            }

            if (cmbgood.length() <= 0) {
                continue;
            }

            intemp.put("$in", cmbgood.subSequence(0, cmbgood.length() - 1));

            JSONObject intemp2 = new JSONObject();
            intemp2.put("$in", cmbgood.subSequence(0, cmbgood.length() - 1));
            // The buffer is cleared only after both $in strings have been taken from it.
            cmbgood.delete(0, cmbgood.length());
            List<Map<Object, Object>> list = new ArrayList();
            Map map = new HashMap();
            map.put("barcode", intemp);
            list.add(map);
            Map map1 = new HashMap();
            map1.put("item_code", intemp2);
            list.add(map1);
            json.put("$or", list);

            // Unlike batchQueryGoods, searchParam is parsed once per group here, and only
            // saleregion is taken from it.
            if (searchParam != null && !searchParam.equals("")) {
                JSONObject p = JSONObject.parseObject(searchParam);
                if (p.get("saleregion") != null && !p.get("saleregion").equals(""))
                    json.put("saleregion", p.getString("saleregion"));
            }

            json.put("fields", fields);
            json.put("page_size", grpnum);
            json.put("page_no", 1);

            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.search", json.toJSONString());
            json = (JSONObject) response.getData();

            // Results are read from goods on the goods.search endpoint, not from item_business as
            // in batchQueryGoods.
            if (json == null || !json.containsKey("goods")) continue;

            itemarray.addAll(json.getJSONArray("goods"));
        }
        return itemarray;
    }
}
