package com.calnotor.omp.work.componet.couponactivity;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

    /**
     * Validates each imported row against master data and stores the valid ones as goods lines
     * with popsetmodel "2" on the bill. A bad row never stops the loop: it gets an errmsg and goes
     * to errarray, while good rows go to successList. The method throws only from the setup before
     * the loop.
     */
    public void checkCommon_CombImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
        //array 需要导入的商品列表  billno 单号 billmoduleid 单据 errarray 验证失败的数据
        int row = 0;
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) doSearchOne(json, BillAccntTypeHeadBean.class);
        String corpid = bh.getCorpid();
        FStorageOperations fso = getStorageOperations();
        Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("2");
        Query query = new Query(cri);
        // All popsetmodel "2" lines of this bill are deleted before any row is checked. An import
        // therefore replaces the earlier import as a whole, even if every new row fails.
        fso.delete(query, BillAccntTypeGoodsBean.class);
        JSONArray errobj = new JSONArray();
        // One key per input row is fetched up front and used by index i. Rows that fail leave
        // their key unused, so stored keys need not be consecutive.
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            // Each element is copied into a new JSONObject, so the errmsg added below goes onto
            // the copy that lands in errarray or successList.
            JSONObject item = new JSONObject(array.getJSONObject(i));
            // Row numbers in messages start at 2 for the first element, so they match a
            // spreadsheet whose first line is a header. For example, i = 0 is reported as row 2.
            row = i + 2;
            try {
                //===========================================验证==================================================================
                //最基本的非空验证
                if ((StringUtils.isEmpty(item.getString("corpid"))) || StringUtils.isEmpty(item.getString("mktid"))) {
                    item.put("errmsg", "第[" + row + "]行的经营公司或门店不能为空，请输入！");
                    errarray.add(item);
                    continue;
                }
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
                //验证公司===========================================================================================================================
                jsonpara.put("code", item.get("corpid"));
                response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.corp.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                // Each lookup must return exactly one match. Zero matches means the code does not
                // exist, and more than one is reported as a duplicate. total_results is parsed as
                // a double, so both "1" and "1.0" count as one.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    item.put("errmsg", "第[" + row + "]行经营公司[" + item.get("corpid") + "]不存在！");
                    errarray.add(item);
                    continue;
                } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    item.put("errmsg", "第[" + row + "]行经营公司[" + item.get("corpid") + "]在系统中有重复！");
                    errarray.add(item);
                    continue;
                } else {
                    JSONObject corpdata = ((JSONArray) jobj.get("corp")).getJSONObject(0);
                    bcomb.setCorpid(corpdata.get("code").toString());
                    bcomb.setCorpid_name("[" + corpdata.get("code").toString() + "]" + corpdata.get("name").toString());
                    // From here on the code returned by the corp lookup replaces the header's
                    // corpid. The store, counter, category, brand and price type lookups are all
                    // scoped to it through jygs.
                    corpid = corpdata.get("code").toString();
                    //验证门店===========================================================================================================================
                    jsonpara.clear();
                    jsonpara.put("code", item.get("mktid"));
                    jsonpara.put("jygs", corpid);
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "第[" + row + "]行门店[" + item.get("mktid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "第[" + row + "]行门店[" + item.get("mktid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    } else {
                        JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                        bcomb.setMktid(orgdata.get("code").toString());
                        bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
                        //增加验证，导入的门店是否属于单据门店范围内的===========================================================================
                        if (bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
                            cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
                            query = new Query(cri);
                            // The store is in range only if a BillMktBean row exists for this bill
                            // and store.
                            if (fso.select(query, BillMktBean.class).size() <= 0) {
                                item.put("errmsg", "第[" + row + "]行门店[" + item.get("mktid") + "]不在单据门店范围内！");
                                errarray.add(item);
                                continue;
                            }
                        }
                        //商品管理框架柜组验证====================================================================================================================
                        if (!item.get("mfid").equals("")) {
                            jsonpara.clear();
                            jsonpara.put("code", item.get("mfid"));
                            // Counters are looked up within the imported store as well as the
                            // company.
                            jsonpara.put("org_code", item.get("mktid"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
                                bcomb.setMfid(mfdata.get("code").toString());
                                bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
                            }
                        }
                        //商品品类====================================================================================================================
                        if (!item.get("catcode").equals("")) {
                            jsonpara.clear();
                            jsonpara.put("code", item.get("catcode"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
                                bcomb.setCatcode(catdata.get("code").toString());
                                bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
                            }
                        }
                        //商品品牌===============================================================================================================
                        if (!item.get("ppcode").equals("")) {
                            jsonpara.clear();
                            jsonpara.put("code", item.get("ppcode"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
                                bcomb.setPpcode(ppdata.get("code").toString());
                                bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
                            }
                        }
                        //价格类型=======================================================================================================
                        if (!item.get("pricetype").equals("")) {
                            jsonpara.clear();
                            jsonpara.put("code", item.get("pricetype"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);
                                bcomb.setPricetype(ptdata.get("code").toString());
                                bcomb.setPricetype_name("[" + ptdata.get("code").toString() + "]" + ptdata.get("name").toString());
                            }
                        }
                        if (item.get("popjoinmodel") != null) {
                            // A value other than "Y" or "N" is stored as "N". When the key is
                            // absent, popjoinmodel is left unset on the bean.
                            if (!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N")) {
                                bcomb.setPopjoinmodel("N");
                            }else{
                                bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
                            }
                        }
                        if (item.get("popzkfd") != null) {
                            if (!item.get("popzkfd").equals("")) {
                                bcomb.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
                            } else {
                                // An empty popzkfd is stored as 1.0. A value that is not numeric
                                // makes parseDouble throw, and the row fails with the parser's
                                // message.
                                bcomb.setPopzkfd(1.0);
                            }
                        }
                        bcomb.setPh_key(ids.get(i));
                        bcomb.setPh_timestamp(new Date());
                        bcomb.setEnt_id(session.getEnt_id());
                        bcomb.setBillno(billno);
                        // The bean is tagged "2" so the delete at the start of the next import of
                        // this bill removes it.
                        bcomb.setPopsetmodel("2");
                        // Rows are inserted one at a time. A later row failing does not undo rows
                        // already stored.
                        storage.insert(bcomb, "baccnttypegoodsdet");
                        successList.add(item);
                    }
                }
            } catch (Exception e) {
                // Any exception in a row, such as a failed remote call, a missing field or a bad
                // number, is kept as that row's errmsg and processing continues with the next row.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
            }
        }
    }
    
}
