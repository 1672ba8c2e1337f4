package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.MapUtils;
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

/**
 * Validates imported goods rows for an existing promotion bill and inserts each accepted row as a
 * PopEventDetail record. Rows that fail go to errarray with an errmsg, accepted rows go to
 * successList, and each row is handled on its own so one failure never stops the loop.
 */
public void checkCommon_GoodsImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList,
            JSONObject impconfig) throws Exception {
        int row = 0; //当前行数
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        // The bill must already exist: bh is dereferenced right away, and its detail list and
        // mktid are read for every row.
        PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
        String corpid = bh.getCorpid();
        FStorageOperations fso = getStorageOperations();
        Criteria cri = new Criteria();
        Query query = new Query();
        JSONArray ja = new JSONArray();
        //seq维护
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());

        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();

        // Rows with popjoinmodel=Y are only checked for a prcmode or fdmode value when that column
        // is listed in the import config's impfields.
        boolean ibhaveprcmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "prcmode");
        boolean ibhavefdmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "fdmode");

        for (int i = 0; i < array.size(); i++) {

            JSONObject item = new JSONObject(array.getJSONObject(i));
            // The reported row is i + 2, which assumes one header line in the sheet, so the first
            // data row (i = 0) is reported as row 2.
            row = i + 2;

            try {
                //行号不能为空或者有空内容的行
                if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                } else if (StringUtils.isEmpty(item.getString("gbbarcode").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())) {
                    item.put("errmsg", "门店或商品条码不能为空");
                    errarray.add(item);
                } else {
                    //如果是可组合参加，则折扣形式、促销承担方式不能为空
                    if (MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y")) {
                        if (ibhaveprcmode && StringUtils.isEmpty(item.get("prcmode"))) {
                            item.put("errmsg", "折扣形式不能为空！");
                            errarray.add(item);
                            continue;
                        }
                        if (ibhavefdmode && StringUtils.isEmpty(item.get("fdmode"))) {
                            item.put("errmsg", "促销承担方式不能为空！");
                            errarray.add(item);
                            continue;
                        }
                    }
                    //查询excl中是存在重复数据
                    String isrepeat = "N";//默认否
                    int repeatrow = 0;//重复行号
                    String code = "";//关联商品
                    //查看与之前的保存的存在重复（门店和条码）
                    List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                    // This compares the row with details already saved on the bill. Only
                    // single-item details (popsetmodel 1 or 7) are compared. ALL on either side
                    // matches any store, the barcode may equal the saved gbid or gbbarcode, and a
                    // missing supid counts as "".
                    for (int j = 0; j < pdlist.size(); j++) {
                        if ((pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7"))
                                && ((item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid()) || item.getString("mktid").trim().equalsIgnoreCase("ALL")
                                || pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
                                && (item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid() == null ? "" : pdlist.get(j).getGbid())
                                || item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode() == null ? "" : pdlist.get(j).getGbbarcode()))
                                && (item.get("supid") == null ? "" : item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid()))) {
                            repeatrow = pdlist.get(j).getRowno();
                            code = pdlist.get(j).getGbid();
                            isrepeat = "Y";
                            break;
                        }
                    }
                    if (isrepeat.equalsIgnoreCase("Y")) {
                        item.put("errmsg", "门店、商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与单据导入行号[" + repeatrow + "]行一致！");
                        errarray.add(item);
                        continue;
                    }
                    // This scan only looks at later rows in the sheet, so the earlier of two
                    // duplicate rows is the one rejected and points at the later row number.
                    // Barcode and supid must match exactly, including case and whitespace, unlike
                    // the store comparison.
                    isrepeat = "N";
                    repeatrow = 0;
                    for (int j = i + 1; j < array.size(); j++) {
                        JSONObject item0 = new JSONObject(array.getJSONObject(j));
                        int row0 = j + 2;
                        // If this row's mktid is ALL, it collides with any later row that has the
                        // same barcode and supplier, whatever that row's store is.
                        if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && ((item0.get("mktid") != null && item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()))
                                || item.getString("mktid").trim().equalsIgnoreCase("ALL"))
                                && Objects.equals(item.get("supid"), item0.get("supid"))) {
                            isrepeat = "Y";
                            repeatrow = row0;
                            break;
                        }
                    }
                    if (isrepeat.equalsIgnoreCase("Y")) {
                        item.put("errmsg", "门店和商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与第[" + repeatrow + "]行一致！");
                        errarray.add(item);
                        continue;
                    }

                    //校验门店
                    JSONObject jsonpara = new JSONObject();
                    ServiceResponse response = null;
                    JSONObject jobj = new JSONObject();

                    PopEventDetailBean bgoods = new PopEventDetailBean();

                    boolean isallmkt = false;
                    String singermkt = "";
                    if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
                        isallmkt = true;
                    }
                    if (!isallmkt) {
                        jsonpara.put("code", item.getString("mktid").trim());
                        jsonpara.put("jygs", corpid);
                        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                        jobj = (JSONObject) response.getData();

                        // total_results may come back as a decimal string, so it is parsed as a
                        // double. The store code must match exactly one organization.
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
                        // 门店范围
                        bgoods.setMktid(orgdata.get("code").toString());
                        bgoods.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

                        //判断门店不是全部
                        if (!bh.getMktid().equalsIgnoreCase("")) {
                            cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());   //按单据号和门店查询单据门店范围
                            query = new Query(cri);
                            if (fso.select(query, BillMktBean.class).size() <= 0) {
                                item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                                errarray.add(item);
                                continue;
                            }
                        }
                        // singermkt is only set when one store is known. It narrows the goods
                        // lookup by org_code, and ALL on an all-store bill leaves it empty.
                        singermkt = item.getString("mktid").trim();
                    } else { //全部门店的核查
                        // For an ALL row, "", "%" and "00" in the bill's mktid all mean every
                        // store. Any other value puts the row on the bill's own store.
                        if (bh.getMktid().equals("") || bh.getMktid().equals("%") || bh.getMktid().equals("00")) {
                            bgoods.setMktid("ALL");
                            bgoods.setMktid_name("[ALL]所有");
                        } else {
                            singermkt = bh.getMktid();
                            bgoods.setMktid(bh.getMktid());
                            bgoods.setMktid_name(bh.getMktid_name());
                        }
                    }
                    //读取商品基础信息
                    jsonpara.clear();
                    jsonpara.put("barcode", item.getString("gbbarcode").trim());
                    String bybarcode = MapUtils.getString(item, "bybarcode", "N").toUpperCase();

                    if (bybarcode.equals("Y")) {
                        jsonpara.put("bybarcode", bybarcode);
                    }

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
                    // Active goods are searched first. If none are found the status filter is
                    // dropped, so inactive goods can still be imported. Only the first match is
                    // used either way.
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        //如果取不到商品信息就搜索停用状态的
                        jsonpara.remove("status");
                        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                        jobj = (JSONObject) response.getData();
                        if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                            item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]不存在！");
                            errarray.add(item);
                            continue;
                        }
                        //商品信息
                        goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                    } else {
                        goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                    }
                    // item_code, barcode, item_name, cat_code, cat_name, brand_code and brand_name
                    // must all be present, because toString on a missing value throws and the
                    // catch block turns it into a row error.
                    bgoods.setGbid(goodsdata.get("item_code").toString());
                    // 商品条码
                    bgoods.setGbbarcode(goodsdata.get("barcode").toString());
                    bgoods.setGbname(goodsdata.get("item_name").toString());
                    // 商品分类
                    bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid"))?"":goodsdata.getString("typeid"));
                    // 贸易条款信息
                    bgoods.setWmid(StringUtils.isEmpty(goodsdata.get("trading_term"))?"":goodsdata.getString("trading_term"));
                    // 商品状态
                    bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))?"":goodsdata.getString("status"));
                    // 商品分类
                    bgoods.setCatcode(goodsdata.get("cat_code").toString());
                    bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                    // 品牌信息
                    bgoods.setPpcode(goodsdata.get("brand_code").toString());
                    bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
                    if(!StringUtils.isEmpty(goodsdata.get("pknumber"))) {
                        bgoods.setPknumber(goodsdata.getString("pknumber"));
                    }
                    if(!StringUtils.isEmpty(goodsdata.get("istakeout"))) {
                        bgoods.setPopdivd(goodsdata.getString("istakeout"));
                    }
                    if(!StringUtils.isEmpty(goodsdata.get("uid"))) {
                        bgoods.setGuid(goodsdata.getString("uid"));
                    }
                    // 正常售价
                    if (!HYJ.equals("Y") && goodsdata.get("sale_cprice") != null) {
                        bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
                    }
                    // A row is saved only when the goods have a sale_price. Without one the row
                    // goes to errarray and nothing is inserted.
                    if (goodsdata.get("sale_price") != null) {
                        bgoods.setOldprice(goodsdata.getDouble("sale_price"));
                        //设置商品毛利
                        if (goodsdata.get("gross_margin") != null && goodsdata.containsKey("gross_margin")) {
                            bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
                        } else {
                            bgoods.setOldkl(0.0);
                        }

                        // newprice holds the current sale price, but nothing below uses it.
                        double newprice = goodsdata.getDouble("sale_price");

                        // Any popjoinmodel value other than exactly Y or N, after trimming, is
                        // stored as N.
                        if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
                            if (item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N")) {
                                bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
                            } else {
                                bgoods.setPopjoinmodel("N");
                            }
                        } else {
                            bgoods.setPopjoinmodel("N");
                        }
                        //判断是否是单品 设置促销模式 1、单品（图号）；7、单品（条码）
                        if (bybarcode.equals("Y")) {
                            bgoods.setPopsetmodel("7");
                        } else {
                            bgoods.setPopsetmodel("1");
                            //设置默认销售单位
                            String default_unitcode = getmanapara(bh.getEnt_id(), "MU");
                            if (!StringUtils.isEmpty(default_unitcode)) {
                                bgoods.setUnitcode(default_unitcode);
                            }
                        }
                        bgoods.setRowno(item.getInteger("rowno"));
                        bgoods.setPh_key(ids.get(i));
                        bgoods.setPh_timestamp(new Date());
                        bgoods.setEnt_id(session.getEnt_id());
                        bgoods.setBillno(billno);
                        // Each accepted row is inserted at once, with no batching or rollback, so
                        // rows inserted earlier stay even if a later row fails.
                        storage.insert(bgoods, "PopEventDetail");
                        successList.add(item);
                    } else {
                        item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]售价不确定，请检查！");
                        errarray.add(item);
                    }
                }
            } catch (Exception e) {
                // Any runtime failure, such as a null field, a parse error or a REST or storage
                // error, becomes this row's errmsg, and processing carries on with the next row.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
    }
}
