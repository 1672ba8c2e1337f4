package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,Runnable {

    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String, Object> Verifyeffect6002203_2(JSONObject item, JSONObject para, String billmoudleid, String billno, Long ent_id) {
        Map<String, Object> impdet = new HashMap<>();
        impdet.put("rowno", item.getInteger("rowno"));
        impdet.put("billno", billno);
        impdet.put("ent_id", ent_id);
        // Keeps only the first seven characters, so "6002203_2" is stored as "6002203". An id
        // shorter than seven characters throws StringIndexOutOfBoundsException.
        impdet.put("billmoudleid", billmoudleid.substring(0, 7));
        if (item.getString("mfid") != null && !item.getString("mfid").equals("")) {
            impdet.put("mfid", item.getString("mfid").trim());
            impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
        } else {
            impdet.put("mfid", "");
            impdet.put("mfid_name", "");
        }
        if (item.getString("ppcode") != null && !item.getString("ppcode").equals("")) {
            impdet.put("ppcode", item.getString("ppcode").trim());
            impdet.put("ppcode_name", "[" + item.getString("ppcode").trim() + "]" + item.getString("ppcode_name"));
        } else {
            impdet.put("ppcode", "");
            impdet.put("ppcode_name", "");
        }

        if (item.getString("catcode") != null && !item.getString("catcode").equals("")) {
            impdet.put("catcode", item.getString("catcode").trim());
            impdet.put("catcode_name", "[" + item.getString("catcode").trim() + "]" + item.getString("catcode_name"));
        } else {
            impdet.put("catcode", "");
            impdet.put("catcode_name", "");
        }
        impdet.put("popsetmodel", "2");
        // A blank or missing popjoinmodel defaults to "N".
        impdet.put("popjoinmodel", (item.get("popjoinmodel") != null && !item.get("popjoinmodel").equals("")) ? item.get("popjoinmodel") : "N");
        // For "6002214_2" every price, limit and discount field below is skipped, and the map
        // holds only the identity and code fields set above.
        if (!billmoudleid.equals("6002214_2")) {
            if (item.get("popjj") != null && !item.get("popjj").equals("")) {
                // Any non-numeric text throws NumberFormatException instead of producing a
                // retcode. The same applies to every Double.parseDouble call below.
                impdet.put("popjj", Double.parseDouble(item.get("popjj").toString()));
            } else {
                // Blank numeric fields default to the Integer 0, while filled ones become a
                // Double. Readers of the map must accept either type.
                impdet.put("popjj", 0);
            }
            impdet.put("ispopkk", "");
            if (item.get("popzkfd") != null && !item.get("popzkfd").equals("")) {
                impdet.put("popzkfd", item.getDouble("popzkfd"));
            } else {
                // A blank row value falls back to the popzkfd in para. If para has no popzkfd
                // either, the value is null and the check further down rejects the row.
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit") != null && !item.get("orderlimit").equals("")) {
                impdet.put("orderlimit", Double.parseDouble(item.get("orderlimit").toString()));
            } else {
                impdet.put("orderlimit", 0);
            }
            if (item.get("custdaylimit") != null && !item.get("custdaylimit").equals("")) {
                impdet.put("custdaylimit", Double.parseDouble(item.get("custdaylimit").toString()));
            } else {
                impdet.put("custdaylimit", 0);
            }
            if (item.get("custtotlimit") != null && !item.get("custtotlimit").equals("")) {
                impdet.put("custtotlimit", Double.parseDouble(item.get("custtotlimit").toString()));
            } else {
                impdet.put("custtotlimit", 0);
            }
            if (item.get("topicdaylimit") != null && !item.get("topicdaylimit").equals("")) {
                impdet.put("topicdaylimit", Double.parseDouble(item.get("topicdaylimit").toString()));
            } else {
                impdet.put("topicdaylimit", 0);
            }
            if (item.get("topictotlimit") != null && !item.get("topictotlimit").equals("")) {
                impdet.put("topictotlimit", Double.parseDouble(item.get("topictotlimit").toString()));
            } else {
                impdet.put("topictotlimit", 0);
            }
            // StringUtils.isEmpty treats both null and "" as empty. The accepted range is
            // inclusive: 0 and 1 both pass.
            if (!StringUtils.isEmpty(item.get("popzkmk"))) {
                if (Double.parseDouble(item.get("popzkmk").toString()) > 1 || Double.parseDouble(item.get("popzkmk").toString()) < 0) {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣门槛不在0-1范围内");
                    return impdet;
                }
                impdet.put("popzkmk", Double.parseDouble(item.get("popzkmk").toString()));
            } else {
                impdet.put("popzkmk", 0);
            }
            // This runs after popzkfd was filled from the row or from para, so it catches only the
            // case where both were blank.
            if (impdet.get("popzkfd") == null || impdet.get("popzkfd").equals("")) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "请输入供应商折扣承担");
                return impdet;
            }
            double popzkfd = Double.parseDouble(impdet.get("popzkfd").toString());
            // Both bounds are inclusive, so 0 and 1 are accepted.
            if (popzkfd < 0 || popzkfd > 1) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "供应商折扣承担只能0-1之间");
                return impdet;
            }
            // Only these two modules require a discount form. Other module ids leave prcmode,
            // disrate, disamt and disprice unset.
            if (billmoudleid.equals("6002203_2") || billmoudleid.equals("6002206_2")) {
                if (item.getString("prcmode") == null || item.getString("prcmode").equals("")) {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "请输入折扣形式");
                    return impdet;
                } else {
                    impdet.put("prcmode", item.getString("prcmode"));
                }

                // Form "2" is a rate and form "3" is a fixed amount. Each branch zeroes the other
                // form's fields, so only one discount value is ever non-zero.
                if (impdet.get("prcmode").toString().equals("2")) {
                    if (item.get("disrate") == null || item.get("disrate").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入折扣率");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disrate").toString()) > 1 || Double.parseDouble(item.get("disrate").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "折扣率只能在0-1之间");
                        return impdet;
                    } else {
                        impdet.put("disamt", 0);
                        impdet.put("disprice", 0);
                        impdet.put("disrate", Double.parseDouble(item.get("disrate").toString()));
                    }
                } else if (impdet.get("prcmode").toString().equals("3")) {
                    if (item.get("disamt") == null || item.get("disamt").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入减价金额");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disamt").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "减价金额不能小于0");
                        return impdet;
                    } else {
                        impdet.put("disrate", 0);
                        impdet.put("disamt", Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice", 0);
                    }
                } else {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣方式不正确");
                    return impdet;
                }
            }
        }
        return impdet;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String, Object> Verifyeffect6002203_3(JSONObject item, JSONObject para, String billmoudleid, String billno, Long ent_id) {
        Map<String, Object> impdet = new HashMap<>();
        impdet.put("rowno", item.getInteger("rowno"));
        impdet.put("billno", billno);
        impdet.put("ent_id", ent_id);
        // Throws StringIndexOutOfBoundsException if the id is shorter than seven characters;
        // "6002203_3" becomes "6002203".
        impdet.put("billmoudleid", billmoudleid.substring(0, 7));
        if (item.getString("mfid") != null && !item.getString("mfid").equals("")) {
            impdet.put("mfid", item.getString("mfid").trim());
            impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
        } else {
            impdet.put("mfid", "");
            impdet.put("mfid_name", "");
        }
        // Copied as given, without the trim or the "[code]name" format used for mfid.
        impdet.put("supid", item.getString("code"));
        impdet.put("supid_name", item.getString("name"));

        impdet.put("popsetmodel", "3");
        impdet.put("popjoinmodel", (item.get("popjoinmodel") != null && !item.get("popjoinmodel").equals("")) ? item.get("popjoinmodel") : "N");
        // For "6002214_3" the price, limit and discount fields are skipped entirely.
        if (!billmoudleid.equals("6002214_3")) {
            if (item.get("popjj") != null && !item.get("popjj").equals("")) {
                impdet.put("popjj", Double.parseDouble(item.get("popjj").toString()));
            } else {
                impdet.put("popjj", 0);
            }
            impdet.put("ispopkk", "");
            if (item.get("popzkfd") != null && !item.get("popzkfd").equals("")) {
                impdet.put("popzkfd", item.getDouble("popzkfd"));
            } else {
                // Falls back to para when the row leaves popzkfd blank. A null from both sources
                // is rejected below.
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit") != null && !item.get("orderlimit").equals("")) {
                impdet.put("orderlimit", Double.parseDouble(item.get("orderlimit").toString()));
            } else {
                impdet.put("orderlimit", 0);
            }
            if (item.get("custdaylimit") != null && !item.get("custdaylimit").equals("")) {
                impdet.put("custdaylimit", Double.parseDouble(item.get("custdaylimit").toString()));
            } else {
                impdet.put("custdaylimit", 0);
            }
            if (item.get("custtotlimit") != null && !item.get("custtotlimit").equals("")) {
                impdet.put("custtotlimit", Double.parseDouble(item.get("custtotlimit").toString()));
            } else {
                impdet.put("custtotlimit", 0);
            }
            if (item.get("topicdaylimit") != null && !item.get("topicdaylimit").equals("")) {
                impdet.put("topicdaylimit", Double.parseDouble(item.get("topicdaylimit").toString()));
            } else {
                impdet.put("topicdaylimit", 0);
            }
            if (item.get("topictotlimit") != null && !item.get("topictotlimit").equals("")) {
                impdet.put("topictotlimit", Double.parseDouble(item.get("topictotlimit").toString()));
            } else {
                impdet.put("topictotlimit", 0);
            }
            if (!StringUtils.isEmpty(item.get("popzkmk"))) {
                if (Double.parseDouble(item.get("popzkmk").toString()) > 1 || Double.parseDouble(item.get("popzkmk").toString()) < 0) {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣门槛不在0-1范围内");
                    return impdet;
                }
                impdet.put("popzkmk", Double.parseDouble(item.get("popzkmk").toString()));
            } else {
                impdet.put("popzkmk", 0);
            }
            if (impdet.get("popzkfd") == null || impdet.get("popzkfd").equals("")) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "请输入供应商折扣承担");
                return impdet;
            }
            double popzkfd = Double.parseDouble(impdet.get("popzkfd").toString());
            if (popzkfd < 0 || popzkfd > 1) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "供应商折扣承担只能0-1之间");
                return impdet;
            }
            // A discount form is required only for "6002203_3" and "6002206_3".
            if (billmoudleid.equals("6002203_3") || billmoudleid.equals("6002206_3")) {
                if(item.getString("prcmode") ==null|| item.getString("prcmode").equals("")){
                    impdet.put("retcode","-1");
                    impdet.put("retmsg","请输入折扣形式");
                    return impdet;
                }else{
                    impdet.put("prcmode",item.getString("prcmode"));
                }
                if (impdet.get("prcmode").toString().equals("2")) {
                    if (item.get("disrate") == null || item.get("disrate").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入折扣率");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disrate").toString()) > 1 || Double.parseDouble(item.get("disrate").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "折扣率只能在0-1之间");
                        return impdet;
                    } else {
                        impdet.put("disamt", 0);
                        impdet.put("disprice", 0);
                        impdet.put("disrate", Double.parseDouble(item.get("disrate").toString()));
                    }
                } else if (impdet.get("prcmode").toString().equals("3")) {
                    if (item.get("disamt") == null || item.get("disamt").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入减价金额");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disamt").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "减价金额不能小于0");
                        return impdet;
                    } else {
                        impdet.put("disrate", 0);
                        impdet.put("disamt", Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice", 0);
                    }
                } else {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣方式不正确");
                    return impdet;
                }
            }
        }
        return impdet;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String, Object> Verifyeffect6002210(JSONObject item, JSONObject para, String billmoudleid, String billno, Long ent_id) {
        Map<String, Object> impdet = new HashMap<>();
        boolean multeorg = false;
        // The ALL check is case-insensitive and runs before anything else. A null mfid throws
        // NullPointerException here.
        if(item.getString("mfid").toUpperCase().equals("ALL")){
            impdet.put("retcode","-1");
            impdet.put("retmsg","门店不允许为ALL");
            return  impdet;
        }
        impdet.put("billmoudleid", billmoudleid.substring(0, 7));
        impdet.put("rowno", item.getInteger("rowno"));
        impdet.put("billno", billno);
        impdet.put("ent_id", ent_id);
        // barcode, item_code, item_name, cat_code and brand_code are trimmed without a null check,
        // so a missing value throws NullPointerException.
        impdet.put("mfid", item.getString("mfid").trim());
        impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
        impdet.put("gbbarcode", item.getString("barcode").trim());
        impdet.put("gbid", item.getString("item_code").trim());
        impdet.put("gbname", item.getString("item_name").trim());
        // purchase_price is stored twice, as oldjj and as purchase, and the price check below
        // reads purchase.
        impdet.put("oldjj", item.getDouble("purchase_price"));
        impdet.put("oldprice", item.getDouble("sale_price"));
        impdet.put("wmid", item.getString("trading_term"));
        impdet.put("status", item.getString("status"));
        impdet.put("goodstype", item.getString("mattype"));
        impdet.put("catcode", item.getString("cat_code").trim());
        impdet.put("catcode_name", "[" + item.getString("cat_code").trim() + "]" + item.getString("cat_name"));
        impdet.put("ppcode", item.getString("brand_code").trim());
        impdet.put("ppcode_name", "[" + item.getString("brand_code").trim() + "]" + item.getString("brand_name"));
        impdet.put("popsetmodel", "1");
        impdet.put("popjoinmodel", "Y");
        impdet.put("purchase", item.getDouble("purchase_price"));
        impdet.put("normal_price", item.getDouble("n_purchase_price"));
        impdet.put("original_price", item.getDouble("sale_price"));
        impdet.put("company", item.getString("unit"));
        impdet.put("sales", item.getString("spec"));
        // para must contain modifytype, or this line throws NullPointerException.
        String modifytype = para.get("modifytype").toString();
        if (item.get("now_purchase") != null && !item.get("now_purchase").equals("")) {
            if (Double.parseDouble(item.get("now_purchase").toString()) < 0) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "新进价不能小于0");
                return impdet;
            }
            impdet.put("now_purchase", Double.parseDouble(item.get("now_purchase").toString()));
            // Modify types "3" and "4" may raise the purchase price. For every other type the new
            // price must not exceed the old one; for example, 9.5 against an old price of 10
            // passes, while 10.5 is rejected.
            if (!modifytype.equals("3") && !modifytype.equals("4") && Double.parseDouble(impdet.get("now_purchase").toString()) > Double.parseDouble(impdet.get("purchase").toString())) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "商品新进价不允许大于原进价");
                return impdet;
            }
        } else {
            // A new purchase price is mandatory, so a blank value ends validation here.
            impdet.put("retcode", "-1");
            impdet.put("retmsg", "请输入新进价");
            return impdet;
        }
        // is_makeup is considered only when ispopbc is filled; otherwise it is set to "".
        if (item.get("ispopbc") != null && !item.get("ispopbc").equals("")) {
            if (item.get("is_makeup") != null && !item.get("is_makeup").equals("")) {
                // "Y" maps to "1" and "N" maps to "2", after trimming and ignoring case. Any other
                // non-blank value leaves is_makeup unset.
                if (item.get("is_makeup").toString().trim().toUpperCase().equals("Y")) {
                    impdet.put("is_makeup", "1");
                } else if (item.get("is_makeup").toString().trim().toUpperCase().equals("N")) {
                    impdet.put("is_makeup", "2");
                }
            } else {
                // ispopbc is copied only when is_makeup is blank.
                impdet.put("is_makeup", item.getString("ispopbc"));
            }
        } else {
            impdet.put("is_makeup", "");
        }
        // kksupid takes precedence over vendor_id. When neither is filled, supid and supid_name
        // are not put at all.
        if (item.get("kksupid") != null && !item.get("kksupid").equals("")) {
            impdet.put("supid", item.getString("kksupid"));
            impdet.put("supid_name", "[" + item.getString("kksupid") + "]" + item.getString("kksupid_name"));
        } else if (multeorg) {
            impdet.put("supid", "");
            impdet.put("supid_name", "");

        } else if (item.getString("vendor_id") != null && !item.getString("vendor_id").equals("")) {
            impdet.put("supid", item.getString("vendor_id"));
            impdet.put("supid_name", "[" + item.getString("vendor_id") + "]" + item.getString("vendor_name"));
        }
        if (item.get("popjj") != null && !item.get("popjj").equals("")) {
            // Unlike the other two methods, popjj is stored as the raw row value without parsing,
            // so it may be a String.
            impdet.put("popjj",item.get("popjj"));
        }else{
            impdet.put("popjj",0);
        }
        return impdet;
    }
}
