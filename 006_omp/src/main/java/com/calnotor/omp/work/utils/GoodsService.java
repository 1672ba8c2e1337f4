/*
 * Validates the rows of a product import for a promotion bill, looks up the products and suppliers
 * they name through remote master-data services, and turns the rows that pass into
 * PopEventDetailBean detail lines, which are then batch inserted. checkCommon_GoodsImport drives
 * the chain. mappingGoods runs checkinput for per-row and duplicate checks, fetches goods and
 * suppliers in bulk, then hands over to mapToDet. mapToDet applies specCheckDetail,
 * baseCheckDetail and BillCheckDetail before mapBaseColToDet and mapBillColToDet fill each bean.
 * Each rejected row gets an errmsg and is appended to the caller's errarray, and processing moves
 * on to the next row. A bean registered under a module-specific name can be selected through
 * getCheckObj in place of the default one.
 */
package com.calnotor.omp.work.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.componet.ManaparaServiceImpl;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as the default "goodsservice" bean, which getCheckObj falls back to when no
 * module-specific bean is registered.
 */
@Component("goodsservice")
public class GoodsService extends BasicComponent {

    /**
     * Performs the bulk insert of mapped detail beans in checkCommon_GoodsImport and batchIns.
     */
    @Autowired
    public BatchInsService batchins;

    /**
     * Member-price switch read by mapBillColToDet: only the value "Y" copies the goods'
     * sale_cprice onto the detail, so the default "H" leaves it unset.
     */
    String hasCustPrice = "H";

    public String getHasCustPrice() {
        return hasCustPrice;
    }

    public void setHasCustPrice(String hasCustPrice) {
        this.hasCustPrice = hasCustPrice;
    }

    /**
     * Turns null or an empty string into "" and anything else into its toString form, so the
     * in-file duplicate check can compare cells that may be missing or non-string.
     */
    public String getString(Object ob) {
        return StringUtils.isEmpty(ob) ? "" : ob.toString();
    }

    /**
     * Maps import module keys to the bill module whose check bean they share; keys absent from it
     * are used unchanged by getCheckObj.
     */
    private static HashMap<String, String> impbillidmapping = new HashMap<String, String>() {
        {
            put("6002201_1", "6002201");
            put("6002205_1", "6002201");
            put("6002207_1", "6002201");
            put("6002211_1", "6002201");
            put("6002214_1", "6002201");

        }
    };

    /**
     * Chooses the GoodsService bean for a bill module. For example, "6002211_1" maps to "6002201"
     * and yields the bean "goodsservice_6002201" if one is registered, while an unmapped id such
     * as "6001251" is looked up as "goodsservice_6001251". In either case the plain "goodsservice"
     * bean is returned when the specific name is not registered.
     */
    public static GoodsService getCheckObj(String billmoduleid) {
        String objname = "goodsservice";

        // 多个单据模块共用同一个校验对象，未映射的按单据模块本身查找
        String mapkey = impbillidmapping.get(billmoduleid);
        if (mapkey == null) {
            mapkey = billmoduleid;
        }
        String bobjname = objname + "_" + mapkey;

        if (SpringBeanFactory.containsBean(bobjname)) {
            return SpringBeanFactory.getBean(bobjname, GoodsService.class);
        } else {
            return SpringBeanFactory.getBean(objname, GoodsService.class);
        }
    }

    /**
     * Reads a management parameter value by id for the enterprise, returning "" when no parameter
     * is found; here it supplies the "MU" value used as the default unit code and as defaultguid
     * in the goods query. A new ManaparaServiceImpl is created on every call.
     */
    public String getmanapara(long ent_id, String mpid) {
        ManaparaServiceImpl manaparasrv = new ManaparaServiceImpl();
        ManaparaBean manapara = manaparasrv.fgetmanapara(mpid, ent_id);
        if (manapara == null) {
            return "";
        }
        return manapara.getMpvalue();
    }

    /**
     * Runs the import in a fixed order: checkinput filters rows into oklist, the goods and
     * supplier lookups are made only for those rows, and mapToDet uses both results. Rows rejected
     * early therefore never reach the remote services, and errors from all stages accumulate in
     * the same errarray.
     */
    public List<PopEventDetailBean> mappingGoods(ServiceSession session, PopEventHeadBean bh, JSONArray input, JSONArray errarray,
            JSONObject impconfig) throws Exception {
        JSONArray oklist = checkinput(session, bh, input, errarray, impconfig);
        // 查询商品
        JSONObject goods = batchGetGoodlist(session, bh, oklist);
        JSONObject sup = batchGetSuplist(session, bh, oklist);
        getLogger().info("goods" + goods);
        return mapToDet(bh, oklist, goods, sup, errarray);
    }

    /**
     * Performs the checks that need only the input and the bill header, returning the rows that
     * pass. Each row is copied first, so the rewrites made here reach later stages only through
     * the returned list, not through input. Checks stop at the first failure for a row, which then
     * goes to errarray with errmsg set.
     */
    public JSONArray checkinput(ServiceSession session, PopEventHeadBean bh, JSONArray input, JSONArray errarray, JSONObject impconfig) {
        JSONArray array = input;
        JSONArray oklist = new JSONArray();
        int row = 0;
        // 校验商品条码，商品编码，门店是否在单据中重复，非必填字段是否填写
        List<BillMktBean> mktdet = bh.getBillmktdetail();

        // Both flags are false when impconfig is null or its impfields lacks the exact name, and
        // then the popjoinmodel checks for prcmode and fdmode below are skipped.
        boolean ibhaveprcmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "prcmode");
        boolean ibhavefdmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "fdmode");

        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));
            // 如果gbbarcode列不全为数字内容，则当作商品编码，赋给gbid列，并置bybarcode为N
            if (item.containsKey("gbbarcode") && !item.getString("gbbarcode").matches("^\\d+$")) {

                // A barcode cell that is not all digits, such as "A1001", is treated as a product
                // code: it moves to gbid and the row is flagged bybarcode N, so from here on it is
                // matched by code. An empty barcode cell also fails the digit test and ends up as
                // an empty gbid, which is rejected below as a missing code.
                String gbid = item.getString("gbbarcode");
                // 将此列删除掉
                item.remove("gbbarcode");
                // 添加gbid字段，将商品编码放置到此字段中
                item.put("gbid", gbid);
                // 添加bybarcode标志，表示为否，因为识别到为商品编码
                item.put("bybarcode", "N");

            }
            row = i + 2;
            try {
                if (StringUtils.isEmpty(item.get("rowno"))) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
                } else {
                    row = item.getInteger("rowno");
                }

                // The bybarcode column read here does not decide the mode; the check below sets it
                // from whether a gbbarcode key exists, which after the rewrite above holds only
                // for a digits-only barcode.
                boolean bybarcode = MapUtils.getString(item, "bybarcode", "N").toUpperCase().equals("Y") ? true : false;

                if (StringUtils.isEmpty(item.get("mktid"))) {
                    item.put("errmsg", "门店不能为空！");
                    errarray.add(item);
                    continue;
                }

                // 有商品条码列即按条码导入
                if (item.containsKey("gbbarcode")) {
                    bybarcode = true;
                } else {
                    bybarcode = false;
                }

                // With the mode fixed, a barcode row needs a non-empty barcode and a row that
                // carries a gbid key needs it filled; a row with neither key passes both tests
                // here.
                if (bybarcode && StringUtils.isEmpty(item.get("gbbarcode"))) {
                    item.put("errmsg", "商品条码不能为空！");
                    errarray.add(item);
                    continue;
                }
                if (item.containsKey("gbid") && StringUtils.isEmpty(item.get("gbid"))) {
                    item.put("errmsg", "商品编码不能为空！");
                    errarray.add(item);
                    continue;
                }

                // A match against the saved bill is looked for first and takes precedence over the
                // in-file check below; repeatrow keeps the matching row number for the message.
                String isrepeat = "N";
                int repeatrow = 0;
                String code = "";
                // 检查单据内重复
                List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                if (pdlist != null && pdlist.size() > 0) {
                    for (int j = 0; j < pdlist.size(); j++) {

                        // A saved detail clashes when it is a code line (popsetmodel "1") for a
                        // code row or a barcode line ("7") for a barcode row. Its store must equal
                        // the row's store, or either side must be ALL. The code or barcode must
                        // match, ignoring case, with the input trimmed. The supplier must match
                        // too, a missing one counting as "". Example: a row for store ALL with
                        // code 1001 and no supplier clashes with a saved model-1 line for store
                        // 02, code 1001 and no supplier.
                        if ((pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7"))
                                && ((item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                                || item.getString("mktid").trim().equalsIgnoreCase("ALL")
                                || pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) &&

                                (bybarcode && pdlist.get(j).getPopsetmodel().equals("7")
                                        && item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode())
                                        || !bybarcode && pdlist.get(j).getPopsetmodel().equals("1")
                                                && item.getString("gbid").trim().equalsIgnoreCase(pdlist.get(j).getGbid())))
                                && MapUtils.getString(item, "supid", "").trim()
                                        .equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), ""))) {
                            // 如果存在以上字段均相等的情况则判定为重复
                            repeatrow = pdlist.get(j).getRowno();
                            code = pdlist.get(j).getGbid();
                            isrepeat = "Y";
                            break;

                        }
                    }
                }


                // Runs only when no saved line matched. It compares this row with the rows after
                // it in input, so of two equal rows the earlier one is rejected and the last one
                // can still pass.
                if (!isrepeat.equalsIgnoreCase("Y")) {
                    isrepeat = "N";
                    repeatrow = 0;
                    // 检查文件内重复
                    for (int j = i + 1; j < array.size(); j++) {
                        JSONObject item0 = new JSONObject(array.getJSONObject(j));
                        int row0 = j + 2;
                        // Later rows are read raw from input, where a non-numeric barcode has not
                        // been moved to gbid, so such a row counts as a code row and is compared
                        // by its gbid cell. The store test is met by equal ids ignoring case, or
                        // by this row being ALL; a later ALL row does not match a specific store
                        // here.
                        boolean bybarcode0 = item0.containsKey("gbbarcode") && getString(item0.get("gbbarcode")).matches("^\\d+$") ? true : false;
                        if (((bybarcode && bybarcode0 && getString(item.get("gbbarcode")).equals(getString(item0.get("gbbarcode"))))
                                || (!bybarcode && !bybarcode0 && getString(item.get("gbid")).equals(getString(item0.get("gbid"))))) &&
                                (MapUtils.getString(item, "mktid", "").trim().toUpperCase()
                                        .equals(MapUtils.getString(item0, "mktid", "").trim().toUpperCase())
                                        || MapUtils.getString(item, "mktid", "").trim().equalsIgnoreCase("ALL"))
                                && getString(item.get("supid")).equals(getString(item0.get("supid")))) {
                            // 如果存在以上字段均相等的情况则判定为重复
                            repeatrow = row0;
                            isrepeat = "Y";
                            break;
                        }
                    }
                    if (isrepeat.equalsIgnoreCase("Y")) {
                        // The reported row is j + 2, the position counted with one header row. For
                        // example, the fourth element of input (j = 3) is reported as row 5,
                        // whatever its rowno cell says.
                        item.put("errmsg",
                                "门店和" + (bybarcode ? "商品条码" : "商品编码") + (item.get("supid") == null ? "" : "、供应商") + "与导入模版第["
                                        + repeatrow + "]行重复！");
                        errarray.add(item);

                        continue;

                    }
                } else {
                    // For a clash with the saved bill, the reported number is the saved line's
                    // rowno.
                    item.put("errmsg",
                            "门店、" + (bybarcode ? "商品条码" : "商品编码") + (item.get("supid") == null ? "" : "、供应商") + "在单据中第["
                                    + repeatrow + "]行已存在！");
                    errarray.add(item);

                    continue;
                }
                // 若门店非全选，判定是否在单据门店范围内
                if (!StringUtils.isEmpty(item.get("mktid"))) {
                    // A store other than ALL (any case) must appear in the bill's store list,
                    // compared ignoring case; an empty store list rejects every such row.
                    boolean isallmkt = false;
                    String singermkt = "";
                    if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
                        isallmkt = true;
                    }
                    // 检查所属门店是否在单据门店中
                    if (!isallmkt) {
                        singermkt = item.getString("mktid").trim();
                        boolean ibfind = false;
                        for (int j = 0; j < mktdet.size(); j++) {
                            if (mktdet.get(j).getMktid().equalsIgnoreCase(singermkt)) {
                                ibfind = true;
                            }
                        }
                        if (!ibfind) {
                            item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                            errarray.add(item);

                            continue;
                        }

                    }
                }
                // 是否折扣联动
                if (MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y")) {
                    // 判定折扣形式是否为空,只在导入列包含折扣形式时才检查
                    if (ibhaveprcmode) {

                        // prcmode and fdmode are required only for popjoinmodel Y rows and only
                        // when the import declares those columns; their values are checked later
                        // by BillCheckDetail and baseCheckDetail.
                        if (StringUtils.isEmpty(item.get("prcmode"))) {
                            item.put("errmsg", "折扣形式不能为空！");
                            errarray.add(item);

                            continue;
                        }
                    }

                    // 判定促销承担方式是否为空
                    if (ibhavefdmode) {

                        if (StringUtils.isEmpty(item.get("fdmode"))) {
                            item.put("errmsg", "促销承担方式不能为空！");
                            errarray.add(item);

                            continue;
                        }
                    }

                }

                // 判定条件数量,只在有条件数量值时检查
                if (!StringUtils.isEmpty(item.get("condsl"))) {
                    // condsl, when given, must be at least 2.
                    if (item.getIntValue("condsl") <= 1) {
                        item.put("errmsg", "条件数量需要大于1！");
                        errarray.add(item);
                        continue;
                    }
                }
                oklist.add(item);
            } catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
            }
        }
        return oklist;
    }

    /**
     * Wraps both strings in commas so only whole names match: impfields "rowno,prcmode" becomes
     * ",rowno,prcmode,", which contains ",prcmode," but not ",mode,". Spaces around names are not
     * trimmed, so "rowno, prcmode" does not match "prcmode".
     */
    public boolean ishavefield(String impfields, String field) {
        return (",".concat(impfields).concat(",")).indexOf(",".concat(field).concat(",")) >= 0;
    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction, so "-0.5" and "3" pass
     * while ".5", "1e3" and "" fail; null returns false.
     */
    public boolean isNumber(String string) {
        if (string == null) {
            return false;
        }

        Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
        return pattern.matcher(string).matches();
    }

    // 调用示例：formatdisprice("0",12.343)
    public double formatdisprice(String dprcprecision, double value) {
        // 四舍五入，格式化到两位小数
        if (Utils.nvl(dprcprecision, "").equals("0")) {
            // Precision codes from the bill: "0" rounds to two decimals, "1" rounds to one, "2"
            // truncates to one via floor, and null or any other code rounds to two. Example:
            // 12.343 gives 12.34 under "0" and 12.3 under "1" or "2", while 12.36 gives 12.4 under
            // "1" but 12.3 under "2".
            return formatnumber(value, 2, "0");
        }

        // 四舍五入，格式化到一位小数
        if (Utils.nvl(dprcprecision, "").equals("1")) {
            return formatnumber(value, 1, "0");

        }
        // 去尾模式，格式化到一位小数
        if (Utils.nvl(dprcprecision, "").equals("2")) {
            return formatnumber(value, 1, "1");
        }

        // 其他：按四舍五入模式，格式化到两位小数
        return formatnumber(value, 2, "0");
    }

    // 调用示例 formatval(12.7635,4)
    public double formatval(double value, int n) {
        // Rounds to n decimals; for example, formatval(12.7635, 2) scales to 1276.35, rounds to
        // 1276 and returns 12.76, while n = 4 keeps 12.7635.
        return formatnumber(value, n, "0");
    }

    // 调用示例：formatval(12.7635) ; 格式化到两位小数
    public double formatval(double value) {
        return formatval(value, 2);
    }

    /**
     * Scales by 10 to the power n, then applies floor for mode "1", ceil for mode "2" or
     * Math.round otherwise, and scales back; a null or empty mode means rounding. Example with
     * 2.341 and n = 2: floor gives 2.34, ceil 2.35 and round 2.34. Math.round moves halves upward,
     * so -0.125 rounds to -0.12.
     */
    public double formatnumber(double value, int n, String f) {

        int nn = StringUtils.isEmpty(n) ? 2 : n;
        String ff = StringUtils.isEmpty(f) ? "0" : f;
        if (ff.equals("1")) {
            return Math.floor((value * Math.pow(10, nn))) / Math.pow(10, nn);

        }
        if (ff.equals("2")) {
            return Math.ceil((value * Math.pow(10, nn))) / Math.pow(10, nn);
        }
        return Math.round((value * Math.pow(10, nn))) / Math.pow(10, nn);

    }

    /**
     * @param bh        包含单据信息的JAVA对象
     * @param item      需要校验的行信息，JSON字符串
     * @param goods     商品信息数据
     * @param sups      供应商信息列表
     * @param errarray  接收错误行的JSON字符串
     * @return 校验是否通过
     */
    public boolean specCheckDetail(PopEventHeadBean bh, JSONObject item, JSONObject goods, JSONObject sups, JSONArray errarray) {
        // 验证多供应商是否正确添加

        if (!StringUtils.isEmpty(item.get("supzkfd"))) {
            // supzkfd lists supplier shares as "supid#rate" segments joined by "|", e.g.
            // "S01#0.6|S02#0.4". Each segment must split into exactly two parts with a non-empty
            // supplier and a numeric rate, and the supplier must be among the fetched vendors.
            // String.split drops trailing empty strings, so a trailing "|" is ignored, while
            // "S01#" or an empty middle segment as in "S01#1||S02#0" is rejected.
            String[] singer = item.getString("supzkfd").split("[|]");
            String supzkfd = item.getString("supzkfd");
            for (String values : singer) {
                if (StringUtils.isEmpty(values)) {
                    item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
                    errarray.add(item);
                    return false;
                } else {
                    if (values.split("#").length != 2) {
                        item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
                        errarray.add(item);
                        return false;
                    }
                    String supid = values.split("#")[0];
                    if (StringUtils.isEmpty(supid)) {
                        item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
                        errarray.add(item);
                        return false;
                    }
                    String rate = values.split("#")[1];
                    if (!this.isNumber(rate)) {
                        item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
                        errarray.add(item);
                        return false;
                    }
                    // 判断供应商编码是否正确
                    JSONObject json_sup = getSupInfo(supid, sups);
                    if (json_sup == null) {
                        item.put("errmsg", "供应商[" + supid + "]不存在！");
                        errarray.add(item);
                        return false;
                    }

                }
            }
        }

        return true;

    }

    /**
     * @param bh        包含单据信息的JAVA对象
     * @param dets      明细PopEventDetailBean对象
     * @param item      需要校验的行信息，JSON字符串
     * @param goodsdata 商品信息数据
     * @param supdata   供应商信息
     * @param errarray  接收错误行的JSON字符串
     * @return 校验是否通过
     */
    public boolean baseCheckDetail(PopEventHeadBean bh, PopEventDetailBean dets, JSONObject item, JSONObject goodsdata,
                                   JSONObject supdata, JSONArray errarray) {


        // Every check here applies only to rows whose popjoinmodel is Y, ignoring case; other rows
        // pass untouched.
        if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
            if (item.getString("popjoinmodel").equalsIgnoreCase("Y")) {
                // Bill module 6001251 refuses goods whose escaleflag is true.
                if (bh.getBillmoduleid().equals("6001251")) {
                    if (!StringUtils.isEmpty(goodsdata.get("escaleflag")) && goodsdata.getBoolean("escaleflag") == true) {
                        item.put("errmsg", "电子秤商品不允许做单品批量促销");
                        errarray.add(item);
                        return false;
                    }
                }
                if (!StringUtils.isEmpty(item.get("fdmode"))) {
                    // popzkfd may be left empty only when fdmode is exactly "1" and the bill's
                    // purchase rate is set and non-zero, because mapBaseColToDet can then compute
                    // it from rate and purchase price. For every other fdmode the value is
                    // required, so the later branches can read popzkfd.
                    if ((!MapUtils.getString(item, "fdmode", "").equals("1")
                            || StringUtils.isEmpty(bh.getPurchase_rate()) || bh.getPurchase_rate() == 0)
                            && StringUtils.isEmpty(item.get("popzkfd"))) {
                        item.put("errmsg", "促销承担值不能为空！");
                        errarray.add(item);
                        return false;
                    }
                    // 检查直通统配商品的承担方式及承担值
                    if (!StringUtils.isEmpty(goodsdata.get("typeid")) && goodsdata.getString("typeid").endsWith("-9")
                            && !StringUtils.isEmpty(bh.getSalesarea()) && !bh.getSalesarea().equalsIgnoreCase("0")) {
                        // Goods whose typeid ends in "-9", on a bill whose salesarea is set and
                        // not "0", must use fdmode 3 with popzkfd exactly 1.
                        if (!item.getString("fdmode").trim().equalsIgnoreCase("3")
                                || item.getDouble("popzkfd") != 1) {
                            item.put("errmsg", "直通统配商品，促销承担方式只能为[3]售价承担比例,促销承担值只能是1！");
                            errarray.add(item);
                            return false;
                        }

                    }

                    // 检查供应商编码是否正确
                    if (!StringUtils.isEmpty(item.get("supid"))) {
                        // supdata is the vendor that mapToDet matched to this row's supid; a supid
                        // the supplier query did not return leaves it null and fails the row here.
                        if (supdata == null) {
                            item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
                            errarray.add(item);
                            return false;
                        }
                    }

                    // 判定当前促销承担值合法性
                    if (item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3")
                            || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")) {
                        // Ratio modes 2, 3, 4 and 6 need a value in the closed range 0 to 1. The
                        // message names the column by mode; for example, fdmode 4 with popzkfd 1.2
                        // is rejected with the purchase-price share wording.
                        if (item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
                            String columnname = "";
                            if (item.getString("fdmode").trim().equals("2")) {
                                columnname = "新扣率";
                            } else if (item.getString("fdmode").trim().equals("3")) {
                                columnname = "售价承担比例";
                            } else if (item.getString("fdmode").trim().equals("4")) {
                                columnname = "进价承担比例";
                            } else if (item.getString("fdmode").trim().equals("6")) {
                                columnname = "新毛利率";
                            }

                            item.put("errmsg", columnname + "必须在0-1之间！");
                            errarray.add(item);
                            return false;
                        }

                    } else if (item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")) {
                        String columnname = "";
                        if (item.getString("fdmode").trim().equals("1")) {
                            columnname = "新进价";
                        } else if (item.getString("fdmode").trim().equals("5")) {
                            columnname = "承担金额";
                        }

                        // Modes 1 and 5 are amounts, so any value given must be zero or more.
                        if (!StringUtils.isEmpty(item.get("popzkfd"))) {
                            if (item.getDouble("popzkfd") < 0) {
                                item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能小于0！");
                                errarray.add(item);
                                return false;
                            }
                        }

                        // 进价承担方式 fdmode=1 时，进价比率或商品进价为0，则促销承担值必须填写
                        if (MapUtils.getString(item, "fdmode", "").equals("1")
                                && ((StringUtils.isEmpty(bh.getPurchase_rate()) ? 0 : bh.getPurchase_rate()) == 0
                                || (StringUtils.isEmpty(goodsdata.get("purchase_price")) ? 0 : goodsdata.getDouble("purchase_price")) == 0)
                                && StringUtils.isEmpty(item.get("popzkfd"))) {
                            // Complements the earlier check: with fdmode 1, an empty popzkfd is
                            // also refused when the goods' purchase_price is missing or zero,
                            // since the computed value needs both the rate and the price.
                            item.put("errmsg", "促销承担值不能为空");
                            errarray.add(item);
                            return false;
                        }

                    } else {
                        // Any fdmode other than 1 to 6 after trimming rejects the row.
                        item.put("errmsg", "促销承担方式" + item.getString("fdmode") + "无效！");
                        errarray.add(item);
                        return false;
                    }
                }

            }
        }

        return true;

    }

    /**
     * Copies goods master data, supplier data and the import cells onto the detail bean; it runs
     * only after all three checks pass, and it assigns popzkfd before mapBillColToDet reads it.
     * Goods text fields default to "" when absent, and category and brand names are built as
     * "[code]name", e.g. "[0101]" followed by the category name.
     */
    public PopEventDetailBean mapBaseColToDet(PopEventHeadBean bh, List<BillMktBean> mktdet, List<Long> ids, PopEventDetailBean bgoods,
                                              int rowindex, JSONObject inputrow, JSONObject goodsdata, JSONObject supdata) {

        // 商品编码、条码、名称
        bgoods.setGbid(StringUtils.isEmpty(goodsdata.get("item_code")) ? "" : goodsdata.getString("item_code"));
        bgoods.setGbbarcode(StringUtils.isEmpty(goodsdata.get("barcode")) ? "" : goodsdata.getString("barcode"));
        bgoods.setGbname(StringUtils.isEmpty(goodsdata.get("item_name")) ? "" : goodsdata.getString("item_name"));

        // 商品类型
        bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid")) ? "" : goodsdata.getString("typeid"));

        // 贸易条款
        bgoods.setWmid(StringUtils.isEmpty(goodsdata.get("trading_term")) ? "" : goodsdata.getString("trading_term"));
        // 商品状态
        bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status")) ? "" : goodsdata.getString("status"));

        // 商品分类
        bgoods.setCatcode(StringUtils.isEmpty(goodsdata.get("cat_code")) ? "" : goodsdata.getString("cat_code"));
        bgoods.setCatcode_name("[" + bgoods.getCatcode() + "]"
                + (StringUtils.isEmpty(goodsdata.get("cat_name")) ? "" : goodsdata.getString("cat_name")));

        // 商品品牌
        bgoods.setPpcode(StringUtils.isEmpty(goodsdata.get("brand_code")) ? "" : goodsdata.getString("brand_code"));
        bgoods.setPpcode_name("[" + bgoods.getPpcode() + "]"
                + (StringUtils.isEmpty(goodsdata.get("brand_name")) ? "" : goodsdata.getString("brand_name")));

        // 商品uid
        if (!StringUtils.isEmpty(goodsdata.get("uid"))) {
            bgoods.setGuid(goodsdata.getString("uid"));
        }

        // 外卖标识
        if (!StringUtils.isEmpty(goodsdata.get("istakeout"))) {
            bgoods.setPopdivd(goodsdata.getString("istakeout"));
        }

        // 包装倍数
        if (!StringUtils.isEmpty(goodsdata.get("pknumber"))) {
            bgoods.setPknumber(goodsdata.getString("pknumber"));
        }

        // Follows the same rule as checkinput: a gbbarcode key means barcode import, and
        // checkinput has already moved non-numeric barcodes to gbid.
        boolean bybarcode = inputrow.containsKey("gbbarcode") ? true : false;

        // 执行联动默认赋值为N
        if (!StringUtils.isEmpty(inputrow.get("popjoinmodel"))) {
            // Only "Y" or "N" after trimming are kept, compared case-sensitively; any other text,
            // including "y", becomes "N".
            if (!inputrow.getString("popjoinmodel").trim().equals("Y")
                    && !inputrow.getString("popjoinmodel").trim().equals("N")) {
                bgoods.setPopjoinmodel("N");
            } else {
                bgoods.setPopjoinmodel(inputrow.getString("popjoinmodel").trim());
            }
        } else {
            bgoods.setPopjoinmodel("N");
        }

        // 设置供应商字段
        if (supdata != null) {
            // 供应商编码与名称
            bgoods.setSupid(StringUtils.isEmpty(supdata.get("code")) ? "" : supdata.getString("code"));
            bgoods.setSupid_name(
                    StringUtils.isEmpty(supdata.get("code")) ? ""
                            : "[" + MapUtils.getString(supdata, "code", "") + "]" + MapUtils.getString(supdata, "name", ""));
        }
        // 设置促销承担方式
        if (!StringUtils.isEmpty(inputrow.get("fdmode"))) {
            bgoods.setFdmode(inputrow.getString("fdmode").trim());
        }

        // 设置促销承担值，如果为空，则计算
        if (!StringUtils.isEmpty(inputrow.get("popzkfd"))) {
            bgoods.setPopzkfd(inputrow.getDouble("popzkfd"));
        } else {
            // 进价承担方式时并且进价不为空的情况下
            if ((StringUtils.isEmpty(bh.getPurchase_rate()) ? 0 : bh.getPurchase_rate()) != 0
                    && (StringUtils.isEmpty(goodsdata.get("purchase_price")) ? 0 : goodsdata.getDouble("purchase_price")) != 0
                    && MapUtils.getString(inputrow, "fdmode", "").equals("1")) {
                // Example: a purchase rate of 0.9 and a purchase_price of 10.0 with fdmode 1 and
                // no popzkfd give a computed popzkfd of 9.0. If either factor is zero or fdmode is
                // not "1", popzkfd is left unset here.
                double popzkfd = (StringUtils.isEmpty(bh.getPurchase_rate()) ? 0 : bh.getPurchase_rate())
                        * (StringUtils.isEmpty(goodsdata.get("purchase_price")) ? 0 : goodsdata.getDouble("purchase_price"));

                bgoods.setPopzkfd(popzkfd);
            }
        }

        if (!StringUtils.isEmpty(inputrow.get("supzkfd"))) {
            bgoods.setSupzkfd(inputrow.getString("supzkfd"));
        }
        if (!StringUtils.isEmpty(inputrow.get("condsl"))) {
            bgoods.setPopdivdnum(inputrow.getInteger("condsl"));
        }

        // Each limit is set only when its cell is non-blank after trimming; Double.parseDouble
        // throws on non-numeric text, and mapToDet then records that exception as the row's error.
        if (!StringUtils.isEmpty(inputrow.get("orderlimit"))
                && !inputrow.getString("orderlimit").trim().equals(""))
            bgoods.setOrderlimit(inputrow.getDouble("orderlimit"));
        if (!StringUtils.isEmpty(inputrow.get("custdaylimit"))
                && !inputrow.getString("custdaylimit").trim().equals(""))
            bgoods.setCustdaylimit(Double.parseDouble(inputrow.getString("custdaylimit").trim()));
        if (!StringUtils.isEmpty(inputrow.get("custtotlimit"))
                && !inputrow.getString("custtotlimit").trim().equals(""))
            bgoods.setCusttotlimit(Double.parseDouble(inputrow.getString("custtotlimit").trim()));
        if (!StringUtils.isEmpty(inputrow.get("topicdaylimit"))
                && !inputrow.getString("topicdaylimit").trim().equals(""))
            bgoods.setTopicdaylimit(Double.parseDouble(inputrow.getString("topicdaylimit").trim()));
        if (!StringUtils.isEmpty(inputrow.get("topictotlimit"))
                && !inputrow.getString("topictotlimit").trim().equals(""))
            bgoods.setTopictotlimit(Double.parseDouble(inputrow.getString("topictotlimit").trim()));
        if (!StringUtils.isEmpty(inputrow.get("now_purchase"))
                && !inputrow.getString("now_purchase").trim().equals(""))
            bgoods.setNewjj(Double.parseDouble(inputrow.getString("now_purchase").trim()));

        // rowno was required by checkinput, so it is present for every row that reaches here.
        bgoods.setRowno(inputrow.getInteger("rowno"));

        // ids was sized to input in mapToDet and rowindex is the row's position there, so each row
        // gets its own key from one batch even when earlier rows were rejected.
        bgoods.setPh_key(ids.get(rowindex));

        // 批量功能处理时间为当前系统处理时间
        bgoods.setPh_timestamp(new Date());
        bgoods.setEnt_id(bh.getEnt_id());
        bgoods.setBillno(bh.getBillno());
        // popsetmodel 7 for barcode rows and 1 for code rows are the values checkinput compares
        // saved lines against. A barcode row passes its popsetmodel cell through DataUtils.nvl
        // with "7" as the fallback.
        if (bybarcode) {
            bgoods.setPopsetmodel(DataUtils.nvl(inputrow.getString("popsetmodel"), "7"));
            // 如果为条码，不给计量单位赋值
        } else {
            bgoods.setPopsetmodel("1");
            // 如果使用商品编码，给计量单位赋默认值
            String default_unitcode = getmanapara(bh.getEnt_id(), "MU");
            if (!StringUtils.isEmpty(default_unitcode))
                bgoods.setUnitcode(default_unitcode);
        }
        // 门店赋值
        if (!StringUtils.isEmpty(inputrow.get("mktid"))) {
            bgoods.setMktid(inputrow.getString("mktid"));
            // The store name comes from the bill's store list. An unknown store keeps the raw id
            // as its name, and ALL (any case) gets a fixed label.
            if (!bgoods.getMktid().equalsIgnoreCase("ALL")) {
                boolean ibfind = false;
                for (int j = 0; j < mktdet.size(); j++) {
                    if (mktdet.get(j).getMktid().equalsIgnoreCase(bgoods.getMktid())) {
                        bgoods.setMktid_name(mktdet.get(j).getMktid_name());
                        ibfind = true;
                        break;
                    }
                }
                if (!ibfind) {
                    bgoods.setMktid_name(inputrow.getString("mktid"));
                }
            } else {
                bgoods.setMktid_name("[ALL]所有");
            }
        }
        return bgoods;
    }

    /**
     * @param bh        包含单据信息的PopEventHeadBean对象
     * @param input     检查完成后的导入数据，JSONArray字符串
     * @param goods     根据条码或者商品编码从主数据查询到的商品数据
     * @param sups      供应商信息列表
     * @param errarray  错误行数据缓存的数组
     * @return 映射成功的明细列表
     */
    public List<PopEventDetailBean> mapToDet(PopEventHeadBean bh, JSONArray input, JSONObject goods,
                                             JSONObject sups, JSONArray errarray) {
        // Rows are looked up, checked in the order spec, base, bill, then mapped, and kept in
        // input order in the result. Each check adds the row to errarray itself before returning
        // false, so here a false result only skips the row.
        List<PopEventDetailBean> rtndets = new ArrayList();

        // 字段映射
        int size = input.size();
        // 获取ids
        List<Long> ids = UniqueID.getUniqueIDArray(size);

        // 设置单据的所有门店
        List<BillMktBean> mktdet = bh.getBillmktdetail();
        for (int i = 0; i < size; i++) {
            // 获取数据行
            JSONObject item = (JSONObject) input.get(i);
            // 判断是否是条码标记
            boolean bybarcode = false;
            if (item.containsKey("gbbarcode")) {
                // 如果有商品条码字段说明使用商品条码导入
                bybarcode = true;

            }

            try {
                PopEventDetailBean bgoods = new PopEventDetailBean();
                // Goods are found by "rowno-code" keys (see getGoodsInfo). supdata is null when
                // the row names no supplier or the supplier query did not return it.
                JSONObject goodsdata = getGoodsInfo(item, goods);
                JSONObject supdata = getSupInfo(item, sups);
                if (goodsdata == null) {
                    item.put("errmsg", "商品[" + (bybarcode ? item.getString("gbbarcode") : item.getString("gbid")) + "]不存在！");
                    errarray.add(item);
                    continue;
                } else {
                    // 单据特殊校验
                    boolean ibok = specCheckDetail(bh, item, goods, sups, errarray);
                    if (ibok == false)
                        continue;

                    // 共有属性校验

                    ibok = baseCheckDetail(bh, bgoods, item, goodsdata, supdata, errarray);
                    if (ibok == false)
                        continue;

                    // 单据校验
                    ibok = BillCheckDetail(bh, bgoods, item, goodsdata, errarray);
                    if (ibok == false)
                        continue;

                    // Base mapping must come first because it sets popzkfd, which mapBillColToDet
                    // reads to flag loss-making prices.
                    bgoods = mapBaseColToDet(bh, mktdet, ids, bgoods, i, item, goodsdata, supdata);

                    bgoods = mapBillColToDet(bh, mktdet, ids, bgoods, i, item, goodsdata);

                    rtndets.add(bgoods);
                }
            } catch (Exception e) {
                // Exceptions from lookups, checks or mapping, such as an unparsable limit, reject
                // just this row with the exception's message.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
            }
        }
        return rtndets;
    }

    /**
     * @param bh        包含单据信息的PopEventHeadBean对象
     * @param item      需要校验的行信息
     * @param rowindex   当前行的位置
     * @param input     检查完成后的导入的数据列表
     * @param goodsdata 当前行的商品信息数据
     * @param goods     根据条码或者商品编码从主数据查询到的商品数据
     * @param errarray  错误行数据缓存的数组
     * @return 无重复时返回true
     */
    public boolean repeatCheckDetail(PopEventHeadBean bh, JSONObject item, int rowindex, JSONArray input, JSONObject goodsdata,
                                     JSONObject goods, JSONArray errarray) {
        // 校验重复行
        int size = input.size();
        // Compares the row at rowindex with every other row, before and after it, and stops at the
        // first clash.
        for (int i = 0; i < size; i++) {
            if (i != rowindex) {
                JSONObject item_temp = (JSONObject) input.get(i);
                // 查询正在校验的商品，在当前数据行中的详情内容
                JSONObject goodsdata_temp = getGoodsInfo(item_temp, goods);
                // Another row clashes when its goods were found with an item_code and it resolves
                // to the same barcode (if that row has a bybarcode key) or the same item_code (if
                // not). Its store must equal this row's, case-sensitively, or either store must be
                // "ALL". The suppliers must also be equal, an empty one counting as "".
                if (!StringUtils.isEmpty(goodsdata_temp) && !StringUtils.isEmpty(goodsdata_temp.get("item_code"))
                        && ((item_temp.containsKey("bybarcode") && goodsdata.getString("barcode").equals(goodsdata_temp.getString("barcode")))
                        || (!item_temp.containsKey("bybarcode")
                        && goodsdata.getString("item_code").equals(goodsdata_temp.getString("item_code"))))
                        && (item.getString("mktid").equals(item_temp.getString("mktid"))
                        || item.getString("mktid").equals("ALL") || item_temp.getString("mktid").equals("ALL"))
                        && ((StringUtils.isEmpty(item.get("supid")) ? "" : item.getString("supid"))
                        .equals(StringUtils.isEmpty(item_temp.get("supid")) ? "" : item_temp.getString("supid")))) {
                    // The other row is reported as i + 2, e.g. index 0 becomes row 2, and the
                    // message quotes both rows' gbbarcode cells.
                    item.put("errmsg",
                            "商品[" + item.getString("gbbarcode") + "]与第[" + (i + 2) + "]行商品[" + item_temp.getString("gbbarcode") + "]重复！");
                    errarray.add(item);
                    return false;
                }
            }
        }
        return true;

    }

    // 需要进行单据的特殊检查逻辑，包括不同的单据模块
    // 参数1：bh--------------------------------------包含单据信息的PopEventHeadBean对象
    // 参数2：bgoods-----------------------------------主明细对象
    // 参数3：item--------------------------------------需要校验的行信息，JSONObject字符串
    // 参数4：goodsdata------------------------需要商品信息数据
    // 参数5：errarray------------------------------------接收错误行的JSON字符串
    public boolean BillCheckDetail(PopEventHeadBean bh, PopEventDetailBean bgoods, JSONObject item, JSONObject goodsdata,
                                   JSONArray errarray) {
        // Read from the row's bybarcode column; it only chooses which identifier the missing-price
        // message quotes.
        boolean bybarcode = MapUtils.getString(item, "bybarcode", "N").equalsIgnoreCase("Y") ? true : false;

        // 判定折扣形式合法性
        if (!StringUtils.isEmpty(item.get("prcmode"))) {

            // 按折后价打折
            if (item.getString("prcmode").trim().equals("1")) {
                // Mode 1 (price after discount) needs disprice and a known sale_price; disprice
                // must be above 0 and, unless sale_price is 0, not above it.
                if (item.get("disprice") == null || item.getString("disprice").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "折后价不能为空！");
                    errarray.add(item);
                    return false;
                }
                if (goodsdata.get("sale_price") == null) {
                    item.put("errmsg",
                            "商品[" + (bybarcode ? item.getString("gbbarcode") : item.getString("gbid")) + "]售价不确定，请检查！");
                    errarray.add(item);
                    return false;
                }
                if (item.getDouble("disprice") <= 0) {
                    item.put("errmsg", "折后价不能小于或等于0！");
                    errarray.add(item);
                    return false;
                }
                // The price ceiling is waived when the bill's store is "00" and the row's store is
                // "ALL".
                if (goodsdata.getDouble("sale_price") != 0 && item.getDouble("disprice") > goodsdata.getDouble("sale_price")) {
                    // 单据门店为00且行门店为ALL时不校验
                    if (!(bh.getMktid().equals("00") && item.getString("mktid").equals("ALL"))) {
                        item.put("errmsg",
                                "折后价" + item.getDouble("disprice") + "不能大于商品原售价" + goodsdata.getDouble("sale_price") + "！");
                        errarray.add(item);
                        return false;
                    }
                }
                // A member price hyj, when given, must be above 0, not above a non-zero sale_price
                // and not above a non-zero disprice. For example, sale_price 10, disprice 8 and
                // hyj 8.5 are rejected.
                if (item.get("hyj") != null && !item.getString("hyj").trim().equals("")) {
                    if (item.getDouble("hyj") <= 0) {
                        item.put("errmsg", "会员折后价不能小于或等于0！");
                        errarray.add(item);
                        return false;
                    }
                    if (goodsdata.getDouble("sale_price") != 0 && item.getDouble("hyj") > goodsdata.getDouble("sale_price")) {
                        item.put("errmsg",
                                "会员折后价" + item.getDouble("hyj") + "不能大于商品原售价" + goodsdata.getDouble("sale_price") + "！");
                        errarray.add(item);
                        return false;
                    }

                    if (item.getDouble("disprice") != 0 && item.getDouble("hyj") > item.getDouble("disprice")) {
                        item.put("errmsg", "会员折后价" + item.getDouble("hyj") + "不能大于折后价" + item.getDouble("disprice") + "!");
                        errarray.add(item);
                        return false;
                    }

                }
            }
            // 按折扣折
            else if (item.getString("prcmode").trim().equals("2")) {
                // Mode 2 needs a rate from 0 to 1 inclusive, which mapBillColToDet multiplies by
                // the original price; 0.85 means 85 percent of it.
                if (item.get("disrate") == null || item.getString("disrate").trim().equals("")) {
                    item.put("errmsg", "折扣率不能为空！");
                    errarray.add(item);
                    return false;
                }

                if (item.getDouble("disrate") < 0 || item.getDouble("disrate") > 1) {
                    item.put("errmsg", "折扣率必须在0-1之间！");
                    errarray.add(item);
                    return false;
                }
            }
            // 按折扣额折
            else if (item.getString("prcmode").trim().equals("3")) {
                // Mode 3 needs a non-negative amount, not above the sale price when that price is
                // known and non-zero.
                if (StringUtils.isEmpty(item.get("disamt"))) {
                    item.put("errmsg", "折扣金额不能为空！");
                    errarray.add(item);
                    return false;
                }

                if (item.getDouble("disamt") < 0) {
                    item.put("errmsg", "折扣金额不能小于0！");
                    errarray.add(item);
                    return false;
                }
                if (!StringUtils.isEmpty(goodsdata.get("sale_price"))
                        && goodsdata.getDouble("sale_price") != 0
                        && item.getDouble("disamt") > goodsdata.getDouble("sale_price")) {
                    item.put("errmsg", "折扣额" + item.getDouble("disamt") + "不能大于商品原售价" + goodsdata.getDouble("sale_price") + "！");
                    errarray.add(item);
                    return false;
                }

            } else {
                // Any other prcmode is rejected; a row with no prcmode passes with no discount
                // checks.
                item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
                errarray.add(item);
                return false;
            }
        }

        return true;

    }

    // 映射商品单据信息
    // bh 表头信息 mktdet 单据门店信息 ids 缓存的自增id中间表的primary id
    // bgoods 明细信息
    // i 行位置 item 需要校验的行信息 goodsdata 商品信息数据
    public PopEventDetailBean mapBillColToDet(PopEventHeadBean bh, List<BillMktBean> mktdet, List<Long> ids, PopEventDetailBean bgoods,
                                              int i, JSONObject item, JSONObject goodsdata) {
        // 会员价格，根据hasCustPrice参数
        if (hasCustPrice.equals("Y") && goodsdata.get("sale_cprice") != null) {
            bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
        }

        // oldprice stays 0.0 when sale_price is missing. The discount rate below then becomes 0
        // instead of dividing by zero, and the discount amount becomes the negative of disprice.
        Double oldprice = 0.0;
        if (goodsdata.get("sale_price") != null) {
            // 原售价
            bgoods.setOldprice(goodsdata.getDouble("sale_price"));
            oldprice = goodsdata.getDouble("sale_price");
        }
        // 判定进价，并赋值为中台返回的进价信息
        if (goodsdata.get("purchase_price") != null) {
            bgoods.setOldjj(goodsdata.getDouble("purchase_price"));
        }

        // 直接取商品接口返回的毛利率
        if (!StringUtils.isEmpty(goodsdata.get("gross_margin"))) {
            // gross_margin is copied as delivered, or 0.0 when absent.
            bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
        } else {
            bgoods.setOldkl(0.0);
        }


        // 进价承担类促销单据
        if (bh.getBillmoduleid().equals("6002203")) {
            // For module 6002203, a missing purchase price is stored as 0.0 rather than left
            // unset.
            if (!StringUtils.isEmpty(goodsdata.get("purchase_price"))) {
                bgoods.setOldjj(goodsdata.getDoubleValue("purchase_price"));
            } else {
                bgoods.setOldjj(0.0);
            }
        }

        // 设置单据折扣信息的相应赋值
        if (!StringUtils.isEmpty(item.get("prcmode"))) {
            // Example for mode 1: sale_price 10, disprice 7.99 and precision "1" give disprice
            // 8.0, disamt 2.0 and disrate 0.8. Mode 2 with sale_price 12.5, rate 0.85 and
            // precision "2" gives disprice 10.6 and disamt 1.9. Mode 3 with sale_price 10, disamt
            // 1.234 and precision "0" gives disprice 8.77 and disrate 0.877. The stored disamt is
            // then 1.23, recomputed from the rounded price.
            bgoods.setPrcmode(item.getString("prcmode").trim());
            // Only disprice uses the bill's precision code; disamt always rounds to two decimals
            // and a computed disrate to four.
            String dprcprecision = bh.getDprcprecision();
            // 按折后价打折
            if (item.getString("prcmode").trim().equals("1")) {
                // 会员价
                if (item.get("hyj") != null && !item.getString("hyj").trim().equals("")) {
                    bgoods.setHyj(item.getDouble("hyj"));
                }
                // 折后价
                bgoods.setDisprice(formatdisprice(dprcprecision, item.getDouble("disprice")));
                // 折扣额
                bgoods.setDisamt(formatval(oldprice - bgoods.getDisprice()));
                // 折扣率--通过折后价与原售价折算
                bgoods.setDisrate(formatval((oldprice == 0 ? 0 : bgoods.getDisprice() / oldprice), 4));

                // 是否赔钱，通过新进价和折后价进行判定
                if (!StringUtils.isEmpty(item.get("fdmode"))) {
                    // The loss flag compares popzkfd, the new purchase price under fdmode 1, with
                    // the unformatted input disprice: popzkfd 9 with disprice 8.5 gives Y, and
                    // equal values give N.
                    if (item.getString("fdmode").trim().equals("1")) {
                        // Without a popzkfd cell, the value mapBaseColToDet computed from purchase
                        // rate and price is used.
                        double popzkfd = StringUtils.isEmpty(item.get("popzkfd")) ? bgoods.getPopzkfd() : item.getDouble("popzkfd");
                        if (popzkfd - item.getDouble("disprice") > 0) {
                            bgoods.setIs_fml("Y");
                        } else {
                            bgoods.setIs_fml("N");
                        }
                    }
                }

            }
            // 按折扣折
            else if (item.getString("prcmode").trim().equals("2")) {
                // 折扣率
                bgoods.setDisrate(item.getDouble("disrate"));
                // 折后价--通过折扣率与原售价折算
                bgoods.setDisprice(formatdisprice(dprcprecision, oldprice * bgoods.getDisrate()));
                // 折扣额
                bgoods.setDisamt(formatval(oldprice - bgoods.getDisprice()));
            }
            // 按折扣额折
            else if (item.getString("prcmode").trim().equals("3")) {
                // 折后价
                bgoods.setDisprice(formatdisprice(dprcprecision, oldprice - item.getDouble("disamt")));

                // 折扣率--通过折后价与原售价折算
                bgoods.setDisrate(formatval((oldprice == 0 ? 0 : bgoods.getDisprice() / oldprice), 4));
                // 折扣额
                bgoods.setDisamt(formatval(oldprice - bgoods.getDisprice()));

            }

        }
        return bgoods;
    }

    /**
     * Finds a row's goods record by the key "rowno-barcode" for barcode rows or "rowno-gbid"
     * otherwise; for example, rowno 5 with barcode 123456 gives "5-123456". Lookups only succeed
     * when the goods service returns its data keyed this way. goodsmap must not be null, since it
     * is printed to standard output before the lookup.
     */
    public JSONObject getGoodsInfo(JSONObject input, JSONObject goodsmap) {
        System.out.println("JSONObject goodsmap " + goodsmap.toJSONString());
        System.out.println("JSONObject input " + input.toJSONString());

        boolean bybarcode = false;
        if (input.containsKey("gbbarcode")) {
            // 如果有商品条码字段说明使用商品条码导入
            bybarcode = true;
        }
        System.out.println("bybarcode" + bybarcode);
        // 键格式：行号-条码或商品编码
        String key = input.getString("rowno") + "-" + (bybarcode ? input.getString("gbbarcode") : input.getString("gbid"));
        return (JSONObject) goodsmap.get(key);
    }

    /**
     * Searches the "vendor" array for an exact, case-sensitive code match with the row's supid;
     * returns null for a null map or an empty supid.
     */
    public JSONObject getSupInfo(JSONObject input, JSONObject supmap) {
        if (supmap == null)
            return null;

        JSONArray supdata = supmap.getJSONArray("vendor");

        if (!StringUtils.isEmpty(input.get("supid"))) {

            for (int i = 0; i < supdata.size(); i++) {
                JSONObject row = supdata.getJSONObject(i);
                if (row.getString("code").equals(input.getString("supid")))
                    return row;
            }
        }
        return null;
    }

    /**
     * String form used by specCheckDetail for supzkfd suppliers, with the same exact match and
     * null results.
     */
    public JSONObject getSupInfo(String supid, JSONObject supmap) {
        if (StringUtils.isEmpty(supid))
            return null;
        if (supmap == null)
            return null;

        JSONArray supdata = supmap.getJSONArray("vendor");

        for (int i = 0; i < supdata.size(); i++) {
            JSONObject row = supdata.getJSONObject(i);
            if (row.getString("code").equals(supid))
                return row;
        }

        return null;
    }

    /**
     * Sends all rows in one request together with every bill store, the bill's corpid as jygs and
     * the "MU" parameter as defaultguid, and returns the response data as delivered. Each goods
     * entry carries the row's rowno, which the keys read by getGoodsInfo are built from, and the
     * row's store as org_code.
     */
    public JSONObject batchGetGoodlist(ServiceSession session, PopEventHeadBean bh, JSONArray input) throws Exception {

        // 按单据门店批量查询商品
        List<BillMktBean> mktdet = bh.getBillmktdetail();

        List<String> mktlist = new ArrayList<>();
        List<JSONObject> goodslist = new ArrayList<>();
        // A bill with no stores raises ServiceException "30000" before any request, and this
        // propagates out of mappingGoods instead of being recorded per row.
        if (mktdet.size() > 0) {
            for (int i = 0; i < mktdet.size(); i++) {
                mktlist.add(mktdet.get(i).getMktid());
            }
            for (int i = 0; i < input.size(); i++) {
                JSONObject row = (JSONObject) input.get(i);
                getLogger().info("row" + row.toJSONString());
                JSONObject goods = new JSONObject();
                goods.put("rowno", row.get("rowno"));
                goods.put("org_code", row.get("mktid"));
                // Barcode rows and code rows are sent with bybarcode Y or N and only the matching
                // identifier field.
                if (row.containsKey("gbbarcode")) {
                    goods.put("bybarcode", "Y");
                    goods.put("barcode", row.get("gbbarcode"));
                } else {
                    goods.put("bybarcode", "N");
                    goods.put("item_code", row.get("gbid"));
                }
                goodslist.add(goods);
            }
            JSONObject jsonpara = new JSONObject();
            jsonpara.put("mktlist", mktlist);
            jsonpara.put("goodslist", goodslist);
            jsonpara.put("jygs", bh.getCorpid());
            jsonpara.put("defaultguid", getmanapara(session.getEnt_id(), "MU"));
            ServiceResponse response = null;
            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",
                    jsonpara.toJSONString());
            return (JSONObject) response.getData();

        } else {
            throw new ServiceException("30000", "请先选择门店并保存后再导入", new Object[]{});
        }

    }

    /**
     * Collects supplier codes from supid and from the supplier part of each supzkfd segment, then
     * queries them in chunks. The comma-joined list is sent after each 200th row and after the
     * last row; for example, 450 rows trigger requests after rows 200, 400 and 450. Codes are sent
     * as collected, repeats included.
     */
    public JSONObject batchGetSuplist(ServiceSession session, PopEventHeadBean bh, JSONArray input)
            throws Exception {
        List<JSONObject> suplist = new ArrayList<>();
        String supstr = "";

        for (int i = 0; i < input.size(); i++) {
            JSONObject row = input.getJSONObject(i);
            if (!StringUtils.isEmpty(row.get("supid"))) {
                supstr += row.getString("supid").trim() + ",";
            }
            // 收集多供应商折扣分担中的供应商编码
            if (!StringUtils.isEmpty(row.get("supzkfd"))) {
                String[] singer = row.getString("supzkfd").split("[|]");
                for (String values : singer) {
                    if (StringUtils.isEmpty(values)) {
                        // Parsing a row's supzkfd stops at the first empty segment or empty
                        // supplier; specCheckDetail reports that format error later.
                        break;
                    } else {
                        String supid = values.split("#")[0];
                        if (StringUtils.isEmpty(supid)) {
                            break;
                        }
                        supstr += supid.trim() + ",";
                    }
                }
            }

            // 每200行或最后一行查询一次
            if ((i + 1) % 200 == 0 || i == input.size() - 1) {
                if (!supstr.equals("")) {
                    // Drops the trailing comma, e.g. "S01,S02," becomes "S01,S02".
                    supstr = supstr.substring(0, supstr.length() - 1);

                    JSONObject jsonpara = new JSONObject();
                    jsonpara.put("code", supstr);
                    jsonpara.put("jygs", bh.getCorpid());
                    ServiceResponse response = null;
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search",
                            jsonpara.toJSONString());
                    JSONObject rtn = (JSONObject) response.getData();
                    // Null response data adds nothing; the buffer is cleared either way, so the
                    // next chunk starts empty.
                    if (rtn != null) {
                        JSONArray supdata = rtn.getJSONArray("vendor");

                        for (int j = 0; j < supdata.size(); j++) {
                            suplist.add(supdata.getJSONObject(j));
                        }
                    }
                    supstr = "";
                }

            }
        }

        // Returns null, not an empty object, when no supplier was asked for or found; getSupInfo
        // treats that as no match.
        if (suplist.size() > 0) {
            JSONObject result = new JSONObject();
            result.put("vendor", suplist);
            return result;

        } else {
            return null;

        }

    }

    /**
     * Maps the rows, bulk inserts every mapped detail through FMybatisTemplate storage and returns
     * the number of mapped details; rejected rows stay in errarray for the caller.
     */
    public int checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
                                       PopEventHeadBean bh, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {

        // 错误行放入errarray，成功行映射为明细
        List<PopEventDetailBean> rtn = mappingGoods(session, bh, array, errarray, impconfig);

        // 单据检查完成后批量插入表格
        batchins.batchInsert(getStorageOperations(FMybatisTemplate.class), PopEventDetailBean.class, rtn);

        // 设置返回的允许成功行数
        return rtn.size();
    }

    /**
     * Generic bulk insert of any list through the same storage and BatchInsService.
     */
    public <T> void batchIns(Class objClass, List<T> lists) throws Exception {
        batchins.batchInsert(getStorageOperations(FMybatisTemplate.class), objClass, lists);

    }

}
