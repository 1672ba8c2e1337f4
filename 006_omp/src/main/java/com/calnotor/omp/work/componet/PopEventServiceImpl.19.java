package com.calnotor.omp.work.componet;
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
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {
    private String HYJ = null;

    @SuppressWarnings("unchecked")
    public void checkCommon_GoodsImport3(ServiceSession session, JSONArray array, String billno,
            String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {

        int row = 0;

        JSONObject json = new JSONObject();
        json.put("billno", billno);

        // 取得单据数据，用于判断单据是否存在、获取组织编码
        PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
        String corpid = bh.getCorpid();

        // 查找商品要信息
        FStorageOperations fso = getStorageOperations();
        Criteria cri = new Criteria();
        Query query = new Query();

        JSONArray jarry = new JSONArray();
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());
        // 使用mybatis类
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));
            // The default row number is the 0-based index plus 2, which assumes one header row in
            // a 1-based sheet; it is replaced by the row's own rowno once that is read.
            row = i + 2;
            try {
                // 1.0校验行号，必填
                if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
                } else {
                    row = item.getInteger("rowno");
                }
                // 2.0校验必填项：门店、商品条码
                if (StringUtils.isEmpty(item.getString("gbbarcode").trim()) ||
                        StringUtils.isEmpty(item.getString("mktid").trim())) {
                    item.put("errmsg", "门店或商品条码不能为空！");
                    errarray.add(item);

                    continue;
                }

                // 校验本次数据在数据库是否已经存在的数据
                String isrepeat = "N";
                int repeatrow = 0;
                String code = "";
                List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                // Only detail lines with popsetmodel 1 or 7 count as existing entries. A match
                // needs the same store (or ALL on either side), a barcode equal to either the
                // stored gbid or gbbarcode, and the same supplier, with a missing supid treated as
                // "".
                for (int j = 0; j < pdlist.size(); j++) {
                    if (pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7")) {
                        if ((item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                                        || item.getString("mktid").trim().equalsIgnoreCase("ALL")
                                        || pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))//当前行或者数据库是ALL
                                && (item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid() == null ? "" : pdlist.get(j).getGbid())
                                || item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode() == null ? "" : pdlist.get(j).getGbbarcode()))
                                && (item.get("supid") == null ? "" : item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid())//供应商相同
                        ) {
                            repeatrow = pdlist.get(j).getRowno();
                            code = pdlist.get(j).getGbid();
                            isrepeat = "Y";
                            break;
                        }
                    }

                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    item.put("errmsg", "门店、商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与单据导入行号[" + (repeatrow) + "]行一致！");
                    errarray.add(item);

                    continue;
                }
                // 校验本次数据行之间是否有重复
                isrepeat = "N";
                repeatrow = 0;
                // Only rows after the current one are scanned, so a duplicate pair is reported on
                // the earlier row and the later row is still checked on its own. A row whose mktid
                // is ALL matches any later row with the same barcode and supplier.
                for (int j = i + 1; j < array.size(); j++) {
                    JSONObject item0 = new JSONObject(array.getJSONObject(j));
                    int row0 = j + 2;
                    // The barcode and supid comparisons here are exact and untrimmed, unlike the
                    // trimmed, case-insensitive comparison against existing detail rows above.
                    if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && (item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase())
                            || item.getString("mktid").trim().equalsIgnoreCase("ALL")) && Objects.equals(item.get("supid"), item0.get("supid"))

                    ) {
                        isrepeat = "Y";
                        repeatrow = row0;
                        break;
                    }
                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    item.put("errmsg", "门店和商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与第[" + (repeatrow) + "]行一致！");
                    errarray.add(item);

                    continue;
                }
                ServiceResponse response = null;
                JSONObject jsonpara = new JSONObject();
                // 返回数值
                JSONObject jobj = new JSONObject();
                PopEventDetailBean bgoods = new PopEventDetailBean();
                boolean isallmkt = false;
                String singermkt = "";//当为ALL的时候查询商品是否有符合条件的数据

                if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
                    isallmkt = true;
                }
                if (!isallmkt) {
                    jsonpara.put("code", item.getString("mktid").trim());
                    jsonpara.put("jygs", corpid);
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    // total_results is parsed as a double because the service response gives it as
                    // a generic value; the store code must resolve to exactly one organization,
                    // and both zero and several matches reject the row.
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);

                    bgoods.setMktid(orgdata.get("code").toString());
                    bgoods.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

                    // 判断门店是否在单据门店范围内
                    if (!bh.getMktid().equalsIgnoreCase("")) {
                        cri = Criteria.where("billno").is(billno)
                                .and("mktid").is(item.getString("mktid").trim());
                        query = new Query(cri);
                        if (fso.select(query, BillMktBean.class).size() <= 0) {
                            item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                            errarray.add(item);
                            continue;
                        }
                    }
                    singermkt = item.getString("mktid").trim();


                } else if (bh.getMktid().equals("") ||

                        bh.getMktid().equals("%") ||
                        bh.getMktid().equals("00")) {
                    bgoods.setMktid("ALL");
                    bgoods.setMktid_name("[ALL]所有");
                } else {
                    singermkt = bh.getMktid();
                    bgoods.setMktid(bh.getMktid());
                    bgoods.setMktid_name(bh.getMktid_name());
                }

                jsonpara.clear();
                jsonpara.put("barcode", item.getString("gbbarcode").trim());
                if (!singermkt.equals("")) {
                    jsonpara.put("org_code", singermkt);
                }


                jsonpara.put("jygs", corpid);
                if (bh.getCategory() != null && !bh.getCategory().equals("")) {
                    jsonpara.put("majorid", bh.getCategory());
                }

                jsonpara.put("status", "Y");
                response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                JSONObject goodsdata = new JSONObject();

                // Active goods (status Y) are preferred. The query is retried without a status
                // filter only when no active match exists, so inactive goods can still be
                // imported. In both cases the first item_business entry is taken.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    jsonpara.remove("status");//剔除掉查询的状态
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                } else {

                    goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                }

                bgoods.setGbid(goodsdata.get("item_code").toString());
                bgoods.setGbbarcode(goodsdata.get("barcode").toString());
                bgoods.setGbname(goodsdata.get("item_name").toString());
                bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid")) ? "" : goodsdata.getString("typeid"));
                bgoods.setWmid(goodsdata.get("trading_term") == null ? "" : goodsdata.get("trading_term").toString());
                bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status")) ? "" : goodsdata.getString("status"));
                bgoods.setCatcode(goodsdata.get("cat_code").toString());
                bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                bgoods.setPpcode(goodsdata.get("brand_code").toString());
                bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());

                // HYJ is declared null and this class never assigns it, so this call throws
                // NullPointerException unless it is set elsewhere first; the per-row catch then
                // records the exception message as this row's error instead of aborting the
                // import.
                if (!HYJ.equals("Y") && goodsdata.get("sale_cprice") != null) {
                    bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
                }

                // A missing sale price rejects the row because it becomes oldprice and is the
                // upper bound for fdmode 1 and 5 values below.
                if (goodsdata.get("sale_price") == null) {
                    item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]售价不确定，请检查！");
                    errarray.add(item);
                    continue;
                } else {

                    bgoods.setOldprice(goodsdata.getDouble("sale_price"));
                    if (goodsdata.get("gross_margin") != null && goodsdata.containsKey("gross_margin")) {
                        bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
                    } else {
                        bgoods.setOldkl(0d);

                    }
                    // The result of this read is discarded; it has no effect.
                    goodsdata.getDouble("sale_price");
                }
                if (item.get("popjoinmodel") != null) {
                    // Any popjoinmodel value other than Y or N is stored as N rather than
                    // rejected. An absent field leaves the bean's default.
                    if (!item.getString("popjoinmodel").trim().equals("Y") && !item.getString("popjoinmodel").trim().equals("N")) {
                        bgoods.setPopjoinmodel("N");
                    } else {
                        bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    }
                }

                // 校验促销承担设置数据
                if (item.get("fdmode") == null) {
                    item.put("errmsg", "促销承担方式不能为空！");
                    errarray.add(item);

                    continue;
                } else {
                    if (item.get("popzkfd") == null || item.getString("popzkfd").trim().equals("")) {
                        item.put("errmsg", "促销承担值不能为空！");
                        errarray.add(item);

                        continue;
                    }
                    // Direct-delivery goods have a typeid ending in "-9". On a bill with a
                    // promotion area that is neither 0 nor empty, they are forced to fdmode 3 with
                    // a value of exactly 1.
                    if (!StringUtils.isEmpty(goodsdata.get("typeid")) && goodsdata.getString("typeid").endsWith("-9") && !bh.getSalesarea().equalsIgnoreCase("0") && !StringUtils.isEmpty(bh.getSalesarea())) {//商品超市区+单据促销区
                        if (!item.getString("fdmode").trim().equalsIgnoreCase("3") || item.getDouble("popzkfd") != 1) {//促销承担方式不等于3（售价承担比例）或促销承担比例不等于1
                            item.put("errmsg", "直通统配商品，促销承担方式只能为[3]售价承担比例,促销承担值只能是1！");
                            errarray.add(item);
                            continue;
                        }
                    }
                    // 校验促销承担方式的数值
                    if (item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")) {
                        if (item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
                            String columnname = "";
                            if (item.getString("fdmode").trim().equals("2")) columnname = "新扣率";
                            if (item.getString("fdmode").trim().equals("3")) columnname = "售价承担比例";
                            if (item.getString("fdmode").trim().equals("4")) columnname = "进价承担比例";
                            if (item.getString("fdmode").trim().equals("6")) columnname = "新毛利率";

                            item.put("errmsg",columnname + "必须在0-1之间！");
                            errarray.add(item);
                            continue;
                        }
                    } else if (item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")) {
                        String columnname = "";
                        if (item.getString("fdmode").trim().equals("1")) columnname = "新进价";
                        if (item.getString("fdmode").trim().equals("5")) columnname = "承担金额";
                        if (item.getDouble("popzkfd") < 0) {
                            item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能小于0！");
                            errarray.add(item);
                            continue;
                        }
                        if (item.getDouble("popzkfd") > goodsdata.getDouble("sale_price")) {
                            item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能大于商品原售价" + goodsdata.getDouble("sale_price") + "！");
                            errarray.add(item);
                            continue;
                        }
                    } else {
                        item.put("errmsg","促销承担方式" + item.getString("fdmode") + "无效！");
                        errarray.add(item);

                        continue;
                    }
                    bgoods.setFdmode(item.getString("fdmode").trim());
                    bgoods.setPopzkfd(item.getDouble("popzkfd"));

                }

                // 积分倍数
                if (item.get("jfmultiple") != null) {
                    if (!item.getString("jfmultiple").trim().equals("")) {
                        bgoods.setJfmultiple(Double.parseDouble(item.getString("jfmultiple").trim()));
                    } else if (bh.getBillmoduleid().equalsIgnoreCase("6002201")) {
                        bgoods.setJfmultiple(bh.getJfmultiple());
                    } else {
                        bgoods.setJfmultiple(0d);

                    }
                }
                // 可填项
                // 单品每人每日限次
                if (item.get("custdaylimit") != null && !item.getString("custdaylimit").trim().equals("")) {
                    bgoods.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
                }
                // 单品每人总共限次
                if (item.get("custtotlimit") != null && !item.getString("custtotlimit").trim().equals("")) {
                    bgoods.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
                }
                // 员工每日限次
                if (item.get("topicdaylimit") != null && !item.getString("topicdaylimit").trim().equals("")) {
                    bgoods.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
                }
                // 员工总共限次
                if (item.get("topictotlimit") != null && !item.getString("topictotlimit").trim().equals("")) {
                    bgoods.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
                }

                bgoods.setRowno(item.getInteger("rowno"));
                // Keys come from the batch of array.size() ids fetched before the loop, indexed by
                // position, so rejected rows simply leave their id unused.
                bgoods.setPh_key(ids.get(i));
                bgoods.setPh_timestamp(new Date());
                bgoods.setEnt_id(session.getEnt_id());
                bgoods.setBillno(billno);
                // Any popsetmodel other than 7, including blank, is stored as 1, matching the two
                // models the duplicate check above looks for.
                bgoods.setPopsetmodel(StringUtils.isEmpty(item.get("popsetmodel")) ? "1" : item.getString("popsetmodel").trim().equals("7") ? "7" : "1");
                // Each accepted row is inserted immediately. Later rows in the same call are not
                // checked against these inserts, because bh was loaded once before the loop; only
                // the in-file scan covers them.
                storage.insert(bgoods, "PopEventDetail");

                successList.add(item);

            } catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
            }


        }


    }

    /**
     * This method routes to an import routine by bill module id; an unlisted id leaves errarray
     * and successList unchanged.
     */
    public void checkCommon_SupImport(ServiceSession session, JSONArray array,
                                      String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig)
            throws Exception {
        //切换活动类别
        if (billmoduleid.equals("6002204_3")) {
            checkCommon_SupImport1(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6006004_3") || billmoduleid.equals("6006005_3")) {
            checkCommon_SupImport1A(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6002203_3") || billmoduleid.equals("6002206_3") || billmoduleid.equals("6002208_3") ||
                billmoduleid.equals("6002233_3")) {
            checkCommon_SupImport2(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6002201_3") || billmoduleid.equals("6002205_3") || billmoduleid.equals("6002207_3")
                || billmoduleid.equals("6002214_3")) {
            checkCommon_SupImport3(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6006004_3_huiGo") || billmoduleid.equals("6006005_3_huiGo")
                || billmoduleid.equals("6006002_3_huiGo")) {
            checkCommon_huiGo_Import(session, array, billno, billmoduleid, errarray, successList, impconfig);
        }


    }

}
