/*
 * Serves membership setup requests for one enterprise at a time: base memberships, member types
 * with their grade rows, store links, goods ranges and scope items, plus a few lookups. Almost
 * every method builds a criteria on the session's ent_id, then selects, updates, deletes or
 * inserts through the inherited storage operations. Several read-only methods instead run named
 * MyBatis statements, passing the raw request JSON as the parameter. Category and brand details
 * for goods come from a remote goods search reached through RestClientUtils. Writes replace child
 * rows by deleting all of them for a key, then inserting the request's list with fresh keys and
 * timestamps.
 */
package com.calnotor.ocm.membership.zdeprecated.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.zdeprecated.entity.BillmktdetailBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipBaseBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipBasetype;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipBasetypegrade;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipPurchaseHeadBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipRange;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipScopeitem;
import com.calnotor.ocm.membership.zdeprecated.intf.MemshipService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Transactional;

@Deprecated
public class MemshipImpl extends BillCommonServiceImpl<MembershipBaseBean> implements MemshipService {

    /**
     * Runs the mapped statement selectMembershipData with the whole request object as its
     * parameter, so the statement decides which request keys filter the rows; the list comes back
     * under "result".
     */
    @Override
    public ServiceResponse selectMembershipData(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();

        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

        JSONObject param = new JSONObject();



        List result = db.selectList("selectMembershipData", jsonparam);

        map.put("result", result);
        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Upserts one member type and replaces its grade rows. The type is matched by ent_id and the
     * btcode of the first entry in basetypeList, so that list must hold at least one entry, and
     * any later entries are ignored. An existing type only gets btcode and btname rewritten; a new
     * one is inserted with a fresh ph_key and timestamps. Afterwards every grade whose btgtype
     * equals that btcode is deleted and each row of basetypegridList is inserted, so the stored
     * grades end up matching the request list.
     */
    @Override
    public ServiceResponse saveBasetype(ServiceSession session, JSONObject jsonparam) throws Exception {
        FStorageOperations storage = null;
        storage = this.getStorageOperations();

        // basetypeList and basetypegridList arrive as JSON strings inside the request and are
        // parsed here into entity lists.
        List<MembershipBasetype> basetype = JSONObject.parseArray(jsonparam.getString("basetypeList"), MembershipBasetype.class);
        String btcode = basetype.get(0).getBtcode();
        List<MembershipBasetypegrade> basetypegrade = JSONObject.parseArray(jsonparam.getString("basetypegridList"), MembershipBasetypegrade.class);


        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btcode").is(btcode);
        Query query = new Query(criteria);

        List<MembershipBasetype> membershipBasetypes = storage.select(query, MembershipBasetype.class);

        try {
            if (membershipBasetypes.size() > 0) {

                MembershipBasetype membershipBasetype = basetype.get(0);
                Update update = new Update();

                update.set("btcode", membershipBasetype.getBtcode());
                update.set("btname", membershipBasetype.getBtname());
                membershipBasetype.setPh_timestamp(new Date());
                membershipBasetype.setTmdd(new Date().getTime());

                storage.update(query, update, MembershipBasetype.class);
            } else {
                MembershipBasetype membershipBasetype = basetype.get(0);
                // A new type gets a generated ph_key and the current time both as a Date and as
                // epoch milliseconds in tmdd.
                membershipBasetype.setPh_key(UniqueID.getUniqueID());
                membershipBasetype.setPh_timestamp(new Date());
                membershipBasetype.setTmdd(new Date().getTime());
                storage.insert(membershipBasetype);
            }
            // Grades link to their type through btgtype rather than btcode, so the criteria is
            // rebuilt on that field. Deleting first means a resubmitted grade list leaves no
            // duplicates or stale rows behind.
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btgtype").is(btcode);
            Query gquery = new Query(criteria);

            storage.delete(gquery, MembershipBasetypegrade.class);


            for (MembershipBasetypegrade membershipBasetypegrade : basetypegrade) {
                membershipBasetypegrade.setPh_key(UniqueID.getUniqueID());
                membershipBasetypegrade.setPh_timestamp(new Date());
                membershipBasetypegrade.setTmdd(new Date().getTime());
                storage.insert(membershipBasetypegrade);
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


        return ServiceResponse.buildSuccess("Ok");
    }

    /**
     * Deletes by the code in dcode according to dmark, which must be present. With "1" the code is
     * treated as a basecode: the base membership and every type, range, scope item and store row
     * sharing that basecode are removed, plus grades whose btgbasecode matches. With "2" the code
     * is a btcode: that type and its grades, matched on btgtype, are removed. Any other dmark
     * deletes nothing yet still answers "Ok".
     */
    @Override

    @Transactional
    public ServiceResponse deleteMembership(ServiceSession session, JSONObject jsonparam) throws Exception {
        FStorageOperations storage = null;
        Criteria criteria = null;

        if (jsonparam.getString("dmark").equals("1")) {//  delete 基础会员属性
            // One query on basecode is reused for five entity classes, since each keeps the base's
            // code in a field of that name.
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("dcode"));
            Query query = new Query(criteria);
            storage = this.getStorageOperations();
            storage.delete(query, MembershipBaseBean.class);
            storage.delete(query, MembershipBasetype.class);
            storage.delete(query, MembershipRange.class);
            storage.delete(query, MembershipScopeitem.class);
            storage.delete(query, BillmktdetailBean.class);

            // Grades store the base code under btgbasecode instead, so they need their own query.
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btgbasecode").is(jsonparam.getString("dcode"));
            Query btgquery = new Query(criteria);
            storage.delete(btgquery, MembershipBasetypegrade.class);

        } else if (jsonparam.getString("dmark").equals("2")) {// delete 基础会员类型
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btcode").is(jsonparam.getString("dcode"));
            Query query = new Query(criteria);
            storage = this.getStorageOperations();
            storage.delete(query, MembershipBasetype.class);


            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btgtype").is(jsonparam.getString("dcode"));
            Query btgtypequery = new Query(criteria);
            storage.delete(btgtypequery, MembershipBasetypegrade.class);

        }

        return ServiceResponse.buildSuccess("Ok");
    }

    @Override
    public ServiceResponse deleteBasememberByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        return null;
    }

    /**
     * Lists the grade rows of one type by matching btgtype against the request's btcode; an
     * unknown code yields an empty list.
     */
    @Override
    public ServiceResponse getbtgtypelist(ServiceSession session, JSONObject jsonparam) throws Exception {
        FStorageOperations storage = null;
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btgtype").is(jsonparam.getString("btcode"));
        Query query = new Query(criteria);
        storage = this.getStorageOperations();

        List<MembershipBasetypegrade> btgtypeList = storage.select(query, MembershipBasetypegrade.class);

        return ServiceResponse.buildSuccess(btgtypeList);
    }

    /**
     * Reports whether a member type with the request's btcode already exists. The flag is 0 when
     * at least one match is found and 1 when none is, so a flag of 1 means no type uses that code
     * yet.
     */
    @Override
    public ServiceResponse checkLevel(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        FStorageOperations storage = null;
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btcode").is(jsonparam.getString("btcode"));
        Query query = new Query(criteria);
        storage = this.getStorageOperations();

        List<MembershipBasetype> membershipBasetypes = storage.select(query, MembershipBasetype.class);
        if (membershipBasetypes.size() > 0) {
            map.put("flag", 0);
        } else {
            map.put("flag", 1);
        }


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Same pattern as selectMembershipData, but runs selectMemberTreedata and returns the rows
     * under "memberlist".
     */
    @Override
    public ServiceResponse selectMemberTreedata(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();

        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

        JSONObject param = new JSONObject();



        List result = db.selectList("selectMemberTreedata", jsonparam);
        map.put("memberlist", result);


        return ServiceResponse.buildSuccess(map);
    }


    /**
     * Lists the base memberships of the enterprise. A missing or empty basecode returns all of
     * them. Otherwise the value is passed to an in criterion as one string, so only bases whose
     * basecode equals that whole string match.
     */
    @Override
    public ServiceResponse selectList(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        Criteria criteria = null;
        if (jsonparam.getString("basecode") == null || jsonparam.getString("basecode").equals("")) {
            criteria = Criteria.where("ent_id").is(session.getEnt_id());
        } else {
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").in(jsonparam.getString("basecode"));
        }

        Query query = new Query(criteria);
        FStorageOperations storage = null;
        storage = this.getStorageOperations();
        List<MembershipBaseBean> memberlist = storage.select(query, MembershipBaseBean.class);


        map.put("memberlist", memberlist);


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Gathers what is stored for one basecode: its store rows, its goods ranges enriched with
     * category and brand from the remote goods search, and its grade rows matched on btgbasecode.
     * The three lists are returned under billmktdetailBeans, membershipRanges and baseTypes.
     */
    @Override
    public ServiceResponse getDatabyBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        FStorageOperations storage = null;
        Map<String, Object> map = new HashMap<String, Object>();
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
        Query query = new Query(criteria);
        storage = this.getStorageOperations();
        List<BillmktdetailBean> billmktdetailBeans = storage.select(query, BillmktdetailBean.class);
        // Joins store ids. One row "M1" gives "M1", while rows "M1" and "M2" give ",M1,M2" because
        // each id is appended after a comma; no rows gives "".
        String mktarrar = "";
        if (billmktdetailBeans.size() == 1) {
            mktarrar = billmktdetailBeans.get(0).getMktid();
        } else {
            for (BillmktdetailBean billmktdetailBean : billmktdetailBeans) {
                mktarrar = mktarrar + "," + billmktdetailBean.getMktid();
            }
        }
        List<MembershipRange> membershipRanges = storage.select(query, MembershipRange.class);
        JSONObject j = new JSONObject();
        j.put("$in", mktarrar);
        JSONObject object = new JSONObject();
        // page_size 9999 asks the search for up to that many items in a single page per barcode.
        object.put("page_size", 9999);


        // Each range triggers one remote call with its gbbarcode, so the number of calls grows
        // with the range count. The same request object is reused and only its barcode changes
        // between calls.
        for (int i = 0; i < membershipRanges.size(); i++) {
            object.put("barcode", membershipRanges.get(i).getGbbarcode());
            ServiceResponse sendRequest = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", object.toJSONString());


            Object data = sendRequest.getData();
            // The reply's data is turned back into text and reparsed; it is expected to carry an
            // item_business array for the loop below.
            JSONObject parseObject = JSON.parseObject(data.toString());


            JSONArray cargoArray = parseObject.getJSONArray("item_business");
            for (int j1 = 0; j1 < cargoArray.size(); j1++) {


                // Ranges without a barcode are left untouched even though the call was made. When
                // several items come back, each one overwrites the previous, so the last item's
                // category and brand remain.
                if (!"".equals(membershipRanges.get(i).getGbbarcode()) && membershipRanges.get(i).getGbbarcode() != null) {
                    membershipRanges.get(i).setCatcode(cargoArray.getJSONObject(j1).getString("cat_code"));
                    membershipRanges.get(i).setCatcode_name(cargoArray.getJSONObject(j1).getString("cat_name"));

                    membershipRanges.get(i).setPpcode(cargoArray.getJSONObject(j1).getString("brand_code"));
                    membershipRanges.get(i).setPpcode_name(cargoArray.getJSONObject(j1).getString("brand_name"));

                }


            }


        }

        // Grades are linked to a base through btgbasecode, so a second query is needed here.
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btgbasecode").is(jsonparam.getString("basecode"));
        Query query2 = new Query(criteria);
        List<MembershipBasetypegrade> baseTypes = storage.select(query2, MembershipBasetypegrade.class);

        map.put("billmktdetailBeans", billmktdetailBeans);
        map.put("membershipRanges", membershipRanges);
        map.put("baseTypes", baseTypes);

        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Runs searchBtggradeByBtcode with the request object and returns its rows under "baseTypes".
     */
    @Override
    public ServiceResponse getDatabyBtcode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();

        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

        JSONObject param = new JSONObject();



        List result = db.selectList("searchBtggradeByBtcode", jsonparam);
        map.put("baseTypes", result);


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Runs searchBmemberDetByBtcode and searchVipRuleByBtcode with the same request object and
     * returns their rows as bmemberdetList and vipRule.
     */
    @Override
    public ServiceResponse searchBmemberDetByBtcode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();

        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

        JSONObject param = new JSONObject();



        List result = db.selectList("searchBmemberDetByBtcode", jsonparam);
        List vipRule = db.selectList("searchVipRuleByBtcode", jsonparam);
        map.put("bmemberdetList", result);
        map.put("vipRule", vipRule);


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Rewrites one base membership identified by basecode. Basename and validmonth are set from
     * the request. Then the store, range and scope item rows of that basecode are replaced with
     * the lists in billmktdetail, membershiprange and membershipscopeitem. Store rows are replaced
     * only when billmktdetail parses to a list. Ranges and scope items are always deleted first
     * and then reinserted, so those two keys are expected in the request.
     */
    @Override
    public ServiceResponse editMembership(ServiceSession session, JSONObject jsonparam) throws Exception {
        FStorageOperations storage = null;
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
        Query query = new Query(criteria);

        storage = this.getStorageOperations();

        String basename = jsonparam.getString("basename");
        String validmonth = jsonparam.getString("validmonth");
        Update update = new Update();

        update.set("basename", basename);
        update.set("validmonth", validmonth);
        storage.update(query, update, MembershipBaseBean.class);

        storage.select(query, BillmktdetailBean.class);
        // A null list, as for an absent billmktdetail key, skips this block and keeps the current
        // store rows.
        List<BillmktdetailBean> billmktdetailBeans = JSONObject.parseArray(jsonparam.getString("billmktdetail"), BillmktdetailBean.class);
        if (billmktdetailBeans != null) {
            storage.delete(query, BillmktdetailBean.class);
            for (BillmktdetailBean billmktdetailBean1 : billmktdetailBeans) {
                // Each inserted row gets a new ph_key and timestamp; all other fields are inserted
                // as parsed from the request.
                billmktdetailBean1.setPh_key(UniqueID.getUniqueID());
                billmktdetailBean1.setPh_timestamp(new Date());
                storage.insert(billmktdetailBean1);
            }
        }

        List<MembershipRange> membershipRanges = JSONObject.parseArray(jsonparam.getString("membershiprange"), MembershipRange.class);
        // Deleting all ranges of the basecode before inserting makes the request list the complete
        // new set; the same holds for scope items below.
        storage.delete(query, MembershipRange.class);
        for (MembershipRange membershipRange1 : membershipRanges) {
            membershipRange1.setPh_key(UniqueID.getUniqueID());
            membershipRange1.setPh_timestamp(new Date());
            storage.insert(membershipRange1);
        }

        List<MembershipScopeitem> membershipScopeitems = JSONObject.parseArray(jsonparam.getString("membershipscopeitem"), MembershipScopeitem.class);
        storage.delete(query, MembershipScopeitem.class);
        for (MembershipScopeitem membershipScopeitem1 : membershipScopeitems) {
            membershipScopeitem1.setPh_key(UniqueID.getUniqueID());
            membershipScopeitem1.setPh_timestamp(new Date());
            storage.insert(membershipScopeitem1);
        }

        return ServiceResponse.buildSuccess("Ok");

    }

    /**
     * Same existence check as checkLevel, but on base memberships by basecode: 0 when a base
     * exists, 1 when none does.
     */
    @Override
    public ServiceResponse getMemBaseByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        FStorageOperations storage = null;
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
        Query query = new Query(criteria);
        storage = this.getStorageOperations();

        List<MembershipBaseBean> membershipBaseBeans = storage.select(query, MembershipBaseBean.class);
        if (membershipBaseBeans.size() > 0) {
            map.put("flag", 0);
        } else {
            map.put("flag", 1);
        }


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Same result as checkLevel: 0 when a member type with the btcode exists, 1 otherwise.
     */
    @Override
    public ServiceResponse getMemBaseTypeByBtcode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        FStorageOperations storage = null;
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("btcode").is(jsonparam.getString("btcode"));
        Query query = new Query(criteria);
        storage = this.getStorageOperations();

        List<MembershipBasetype> membershipBasetypes = storage.select(query, MembershipBasetype.class);
        if (membershipBasetypes.size() > 0) {
            map.put("flag", 0);
        } else {
            map.put("flag", 1);
        }


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Turns the store rows of a basecode into code/name pairs taken from mktid and mktname, in the
     * order the storage returned them; no rows gives an empty storeList.
     */
    @Override
    public ServiceResponse getStoreByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        List<Map<String, Object>> storeList = new ArrayList<Map<String, Object>>();
        FStorageOperations storage = null;
        storage = this.getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
        Query query = new Query(criteria);

        List<BillmktdetailBean> select = storage.select(query, BillmktdetailBean.class);

        for (BillmktdetailBean billmktdetailBean : select) {


            Map<String, Object> meMap = new HashMap<String, Object>();
            meMap.put("code", billmktdetailBean.getMktid());
            meMap.put("name", billmktdetailBean.getMktname());
            storeList.add(meMap);

        }
        map.put("storeList", storeList);

        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Splits the goods ranges of a basecode into two lists. Rows with a non-empty gbid go to cargo
     * with barcode, id and name, plus category and brand labels from the first item the remote
     * goods search returns for that barcode. Other rows go to range, with a label for each of
     * mfid, catcode, ppcode and supid that is non-null and non-empty. Store rows are returned as
     * mktList.
     */
    @Override
    public ServiceResponse getMemberListByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        List<Map<String, Object>> cargo = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> range = new ArrayList<Map<String, Object>>();

        FStorageOperations storage = null;
        storage = this.getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
        Query query = new Query(criteria);

        List<BillmktdetailBean> select = storage.select(query, BillmktdetailBean.class);
        List<MembershipRange> membershipRanges = storage.select(query, MembershipRange.class);
        for (MembershipRange membershipRange : membershipRanges) {
            if (!"".equals(membershipRange.getGbid()) && membershipRange.getGbid() != null) {

                Map<String, Object> cmap = new HashMap<String, Object>();


                cmap.put("gbbarcode", membershipRange.getGbbarcode());
                cmap.put("gbid", membershipRange.getGbid());
                cmap.put("gbname", membershipRange.getGbname());
                JSONObject object = new JSONObject();
                object.put("page_size", 9999);
                object.put("barcode", membershipRange.getGbbarcode());
                ServiceResponse sendRequest = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", object.toJSONString());

                Object data = sendRequest.getData();
                JSONObject parseObject = JSON.parseObject(data.toString());

                JSONArray cargoArray = parseObject.getJSONArray("item_business");
                // Only the first search hit is used; when nothing is found, the map simply lacks
                // catcode_name and ppcode_name.
                if (cargoArray.size() > 0) {
                    cmap.put("catcode_name", "[" + cargoArray.getJSONObject(0).getString("cat_code") + "]" + cargoArray.getJSONObject(0).getString("cat_name"));
                    cmap.put("ppcode_name", "[" + cargoArray.getJSONObject(0).getString("brand_code") + "]" + cargoArray.getJSONObject(0).getString("brand_name"));

                }

                cargo.add(cmap);
            } else {
                Map<String, Object> rmap = new HashMap<String, Object>();

                // Labels are written as the code in brackets followed by the name; for example,
                // catcode "C01" with name "Drinks" becomes "[C01]Drinks". A row with none of the
                // four codes still adds an empty map.
                if (membershipRange.getMfid() != null) {
                    if (!membershipRange.getMfid().equals("")) {
                        rmap.put("mfid_name", "[" + membershipRange.getMfid() + "]" + membershipRange.getMfid_name());
                    }
                }

                if (membershipRange.getCatcode() != null) {
                    if (!membershipRange.getCatcode().equals("")) {
                        rmap.put("catcode_name", "[" + membershipRange.getCatcode() + "]" + membershipRange.getCatcode_name());
                    }
                }
                if (membershipRange.getPpcode() != null) {
                    if (!membershipRange.getPpcode().equals("")) {
                        rmap.put("ppcode_name", "[" + membershipRange.getPpcode() + "]" + membershipRange.getPpcode_name());
                    }
                }
                if (membershipRange.getSupid() != null) {
                    if (!membershipRange.getSupid().equals("")) {
                        rmap.put("supid_name", "[" + membershipRange.getSupid() + "]" + membershipRange.getSupid_name());
                    }
                }
                range.add(rmap);
            }


        }
        map.put("mktList", select);
        map.put("cargo", cargo);
        map.put("range", range);
        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Looks up a customer in three steps. First, the request is forwarded unchanged to the auth
     * service, whose reply supplies cid. Next, cid is sent with channel_id "POS" to the membership
     * tag service. Finally, the searchChannel statement is run. The reply holds the channel rows,
     * the membership list, the whole auth reply as cust, and the chosen channel id.
     */
    @Override
    public ServiceResponse searchMember(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();


        JSONObject auObj = new JSONObject();
        ServiceResponse sendRequest = RestClientUtils.getRestUtils().sendRequest(session, "ocm.info.main.auth", jsonparam.toJSONString());
        Object data = sendRequest.getData();
        JSONObject parseObject = JSON.parseObject(data.toString());
        // Each remote reply's data is converted to text and reparsed into a JSONObject before
        // fields are read from it.
        String cid = parseObject.getString("cid");
        String cust_type = parseObject.getString("cust_type");

        auObj.put("cid", cid);
        auObj.put("channel_id", "POS");
        auObj.put("nrcktyp", "99999");
        ServiceResponse crResponse = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.tags.cust.getmembershiptag", auObj.toJSONString());
        Object cdata = crResponse.getData();
        JSONObject cobj = JSON.parseObject(cdata.toString());
        JSONArray cargoArray = cobj.getJSONArray("membershiplist");
        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

        JSONObject param = new JSONObject();
        // searchChannel is filtered by mpid "DC"; the rows are serialised and reparsed only so
        // they can be read as JSON objects.
        param.put("mpid", "DC");
        List result = db.selectList("searchChannel", param);
        JSONArray array = JSONArray.parseArray(JSON.toJSONString(result));
        String channel = null;
        // Only the first row's mpvalue is used; with no rows, channel_id is returned as null.
        if (array.size() > 0) {
            channel = array.getJSONObject(0).getString("mpvalue");
        }
        map.put("result", result);
        map.put("membershiplist", cargoArray);
        map.put("cust", parseObject);
        map.put("channel_id", channel);

        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Runs searchMemberCardByBasecode with the request object and returns the rows as
     * memberCardList.
     */
    @Override
    public ServiceResponse searchMemberCardByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONArray cargoArray = new JSONArray();


        FStorageOperations storage = null;
        storage = this.getStorageOperations();

        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();


        List result = db.selectList("searchMemberCardByBasecode", jsonparam);


        map.put("memberCardList", result);

        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Sets pay_status on the purchase head whose ph_key is given, within the session's enterprise,
     * and answers with an empty map. No match check is made, so the reply is a success either way.
     */
    @Override
    public ServiceResponse changeStatus(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();

        FStorageOperations storage = null;


        storage = this.getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ph_key").is(jsonparam.getString("ph_key"));
        Query query = new Query(criteria);

        Update update = new Update();

        update.set("pay_status", jsonparam.getString("pay_status"));
        storage.update(query, update, MembershipPurchaseHeadBean.class);


        return ServiceResponse.buildSuccess(map);
    }

    /**
     * Removes every range and scope item of a basecode and leaves the base membership, its store
     * rows and its grades in place.
     */
    @Override
    public ServiceResponse deleteRange(ServiceSession session, JSONObject jsonparam) throws Exception {
        FStorageOperations storage = null;
        Criteria criteria = null;
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
        Query query = new Query(criteria);
        storage = this.getStorageOperations();
        storage.delete(query, MembershipRange.class);
        storage.delete(query, MembershipScopeitem.class);


        return ServiceResponse.buildSuccess("OK");

    }
}
