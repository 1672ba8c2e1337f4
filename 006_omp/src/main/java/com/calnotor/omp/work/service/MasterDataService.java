/*
 * Declares batch master-data lookups, and every method returns a fastjson JSONArray. Goods,
 * category, Pp and vendor lookups come in overloads: one takes a JSONObject search body, and
 * another takes a JSONArray of codes plus group code, shop code and result column names.
 * Comb-goods and brand lookups exist only in the code-list form. All methods except
 * getByDictGroupCode may throw any Exception.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface MasterDataService {

    /**
     * This method declares no checked exception, so implementations cannot throw checked ones from
     * it.
     */
    JSONArray getByDictGroupCode(ServiceSession session, JSONObject searchObject);

    /**
     * 通过goods_id批量获取商品
     */
    JSONArray batchQueryGoods(ServiceSession session, JSONObject searchObject) throws Exception;

    /**
     * 通过商品Code批量获取商品
     */
    JSONArray batchQueryGoods(ServiceSession session, JSONArray goodsCodeList, String groupCode, String shopCode, String goodscodeColumnName, String goodsnameColumnName) throws Exception;

    /**
     * Same as the code-list overload above, but without the goodscodeColumnName parameter; only
     * the name column is passed.
     */
    JSONArray batchQueryGoods(ServiceSession session, JSONArray goodsCodeList, String groupCode, String shopCode, String goodsnameColumnName) throws Exception;


    /**
     * 通过Category_id批量获取品类
     */
    JSONArray batchQueryCategory(ServiceSession session, JSONObject jsonObject) throws Exception;

    /**
     * 通过品类Code批量获取品类
     */
    JSONArray batchQueryCategory(ServiceSession session, JSONArray categoryCodeList, String groupCode, String shopCode, String categorynameColumnName) throws Exception;

    /**
     * JSONObject-driven form of the Pp lookup, parallel to the JSONObject form of
     * batchQueryCategory.
     */
    JSONArray batchQueryPp(ServiceSession session, JSONObject jsonObject) throws Exception;

    /**
     * Its parameters are named categoryCodeList and categorynameColumnName, the same shape as the
     * category code-list overload.
     */
    JSONArray batchQueryPp(ServiceSession session, JSONArray categoryCodeList, String groupCode, String shopCode, String categorynameColumnName) throws Exception;

    /**
     * 获取所有品类信息
     */
    JSONArray getAllCategory(ServiceSession session, JSONObject jsonObject) throws Exception;

    /**
     * Takes dictGroupCode and dictCode as separate strings beside the JSONObject body.
     */
    JSONArray getAllDictLevel(ServiceSession session, JSONObject jsonObject, String dictGroupCode, String dictCode) throws Exception;

    JSONArray batchQueryVendor(ServiceSession session, JSONObject jsonObject) throws Exception;

    /**
     * Code-list form of the vendor lookup; its column parameter is named brandNameColumnName.
     */
    JSONArray batchQueryVendor(ServiceSession session, JSONArray queryCodeList, String groupCode, String shopCode, String brandNameColumnName) throws Exception;

    /**
     * Shares the vendor code-list parameter list, including brandNameColumnName; no JSONObject
     * form is declared for this lookup.
     */
    JSONArray batchQueryCombGoods(ServiceSession session, JSONArray queryCodeList, String groupCode, String shopCode, String brandNameColumnName) throws Exception;


    /**
     * Same parameter list as the vendor and comb-goods code-list lookups; no JSONObject form is
     * declared.
     */
    JSONArray batchQueryBrand(ServiceSession session, JSONArray queryCodeList, String groupCode, String shopCode, String brandNameColumnName) throws Exception;

}
