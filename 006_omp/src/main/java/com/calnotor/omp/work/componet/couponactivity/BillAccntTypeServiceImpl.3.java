package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * The service is registered under this bean name, and callers look it up by that string.
 */
@Component(value = "omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

    @Override
    protected JSONObject getBeanFiledJson() {
        // This builds a map from field names to display labels for the head record. Nested
        // objects, keyed by detail name, hold the labels for each detail table, and each nested
        // object carries its own "beanname" caption.
        JSONObject beanJson = new JSONObject();
        beanJson.put("ph_key", "物理主键");
        beanJson.put("ph_timestamp", "时间戳");
        beanJson.put("ent_id", "企业ID");
        beanJson.put("billno", "单据编号");
        beanJson.put("billsgno", "手工单号");
        beanJson.put("billmoduleid", "模块编号");
        beanJson.put("billstatus", "单据状态");
        beanJson.put("inputer", "录入人");
        beanJson.put("inputer_name", "录入人名称");
        beanJson.put("inputdate", "录入时间");
        beanJson.put("auditor", "审核人");
        beanJson.put("auditor_name", "审核人名称");
        beanJson.put("auditdate", "审核时间");
        beanJson.put("canceler", "取消人");
        beanJson.put("canceler_name", "取消人名称");
        beanJson.put("canceldate", "取消时间");
        beanJson.put("lastmodby", "最后修改人");
        beanJson.put("lastmodby_name", "最后修改人名称");
        beanJson.put("corpid", "经营公司");
        beanJson.put("mktid", "门店");
        beanJson.put("mktid_name", "门店名称");
        beanJson.put("chid", "渠道");
        beanJson.put("chid_name", "渠道名称");

        // These entries keep the field in the map but give it an empty label.
        beanJson.put("tpid", "");
        beanJson.put("sdate", "促销开始日期");
        beanJson.put("edate", "促销结束日期");
        beanJson.put("stime", "促销开始时间");
        beanJson.put("etime", "促销结束时间");
        beanJson.put("popsymbol", "");
        beanJson.put("ruleexcettype", "排除类型");
        beanJson.put("excetaccntname", "排除账户名称");
        beanJson.put("excetaccntcode", "排除账户编码");
        beanJson.put("description", "使用规则与说明");

        beanJson.put("group_id", "账户类型");
        beanJson.put("tid", "账户编码");
        beanJson.put("name", "账户名称");
        beanJson.put("qtname", "账户描述");
        beanJson.put("pid", "上级代码");
        beanJson.put("lastflag", "是否末级");
        beanJson.put("return_rate", "退货折现率");
        beanJson.put("is_jf", "是否积分");
        beanJson.put("is_pop", "是否返券");
        beanJson.put("is_czz", "是否计算成长值");
        beanJson.put("media", "1-电子 2-打印");
        beanJson.put("face_mode", "1-余额 2-面值 3-动态面值");
        beanJson.put("face_val", "面值金额");
        beanJson.put("validity_mode", "有效期模式");
        beanJson.put("validity_sdate", "开始日期");
        beanJson.put("validity_edate", "结束日期");
        beanJson.put("validity_days", "有效期天数");
        beanJson.put("return_day", "退货延期天数");
        beanJson.put("usescope", "默认使用范围0-全局通用/1-看活动范围/2-本门店使用/3-本渠道使用/4-本门店本渠道使用");
        beanJson.put("custfqmode", "持卡会员返券模式");
        beanJson.put("nocustfqmode", "非持卡会员返券模式");
        beanJson.put("expire_mode", "过期处理模式 默认1过期失效");
        beanJson.put("usertype", "使用类型 1-规则券 2-现金券 3-礼品券 4-服务券");
        beanJson.put("paycode", "付款方式代码");
        beanJson.put("canbenegative", "是否能为负数 Y-可以 N-不可以 默认N");
        beanJson.put("batch_type", "批次类型 1-不增加批次按类型记录 2-增加批次");
        beanJson.put("predefined", "是否预定义Y/N");
        beanJson.put("memo", "备注说明");
        beanJson.put("status", "状态");

        beanJson.put("category", "部类编码");
        beanJson.put("categoryname", "部类名称");
        beanJson.put("salesarea", "销售大区编码");
        beanJson.put("salesareaname", "销售大区名称");
        beanJson.put("modifytype", "促销分类");
        beanJson.put("paycodename", "付款方式名称");
        beanJson.put("fdresult", "承担结果");
        beanJson.put("fdresult", "承担结果");
        beanJson.put("fdmode", "承担方式");
        beanJson.put("popzkfd", "承担比例");



        // This covers the detail rows for usage rules.
        JSONObject baccnttypedet = new JSONObject();
        baccnttypedet.put("beanname", "使用规则");
        baccnttypedet.put("ph_key", "物理主键");
        baccnttypedet.put("ph_timestamp", "时间戳");
        baccnttypedet.put("ent_id", "企业代码");
        baccnttypedet.put("billno", "单号");
        baccnttypedet.put("rowno", "行号");
        baccnttypedet.put("accnttype", "券种");
        baccnttypedet.put("face_mode", "面值类型");
        baccnttypedet.put("face_val", "面值");
        baccnttypedet.put("rulecondition", "满金额");
        baccnttypedet.put("amt", "收金额");
        baccnttypedet.put("zs", "收张数");
        baccnttypedet.put("maxzs", "最大消费张数");
        baccnttypedet.put("maxamt", "最大消费金额");
        baccnttypedet.put("jf", "积分");
        baccnttypedet.put("zsbl", "折算比例");
        // This covers the detail rows for the goods scope.
        JSONObject baccnttypegoodsdet = new JSONObject();
        baccnttypegoodsdet.put("beanname", "商品范围");
        baccnttypegoodsdet.put("ph_key", "物理主键");
        baccnttypegoodsdet.put("ph_timestamp", "时间戳");
        baccnttypegoodsdet.put("ent_id", "企业代码");
        baccnttypegoodsdet.put("billno", "单号");
        baccnttypegoodsdet.put("rowno", "行号");
        baccnttypegoodsdet.put("popsetmodel", "设置方式");
        baccnttypegoodsdet.put("popjoinmodel", "参与方式");
        baccnttypegoodsdet.put("gbid", "商品编码");
        baccnttypegoodsdet.put("gbbarcode", "商品条码");
        baccnttypegoodsdet.put("gbname", "商品名称");
        baccnttypegoodsdet.put("goodstype", "商品类型");
        baccnttypegoodsdet.put("wmid", "经营方式");
        baccnttypegoodsdet.put("status", "商品状态");
        baccnttypegoodsdet.put("catcode", "类别");
        baccnttypegoodsdet.put("catcode_name", "类别名称");
        baccnttypegoodsdet.put("ppcode", "品牌");
        baccnttypegoodsdet.put("ppcode_name", "品牌名称");
        baccnttypegoodsdet.put("mfid", "柜组");
        baccnttypegoodsdet.put("mfid_name", "柜组名称");
        baccnttypegoodsdet.put("shopid", "专柜");
        baccnttypegoodsdet.put("shopid_name", "专柜名称");
        baccnttypegoodsdet.put("supid", "供应商");
        baccnttypegoodsdet.put("supid_name", "供应商名称");
        baccnttypegoodsdet.put("combcode", "组合码");
        baccnttypegoodsdet.put("combcode_name", "组合码名称");
        baccnttypegoodsdet.put("popzkfd", "供应商分摊比例");
        baccnttypegoodsdet.put("kksupid", "扣款供应商编码");
        baccnttypegoodsdet.put("kksupid_name", "扣款供应商名称");
        baccnttypegoodsdet.put("popjj", "促销基金");
        baccnttypegoodsdet.put("ispopkk", "是否促销扣款");
        baccnttypegoodsdet.put("fdmode", "承担方式");
        // This covers the detail rows for stores.
        JSONObject billmktdetail = new JSONObject();
        billmktdetail.put("beanname", "门店明细");
        billmktdetail.put("ph_key", "物理主键");
        billmktdetail.put("ph_timestamp", "时间戳");
        billmktdetail.put("ent_id", "企业代码");
        billmktdetail.put("billno", "单号");
        billmktdetail.put("billmoduleid", "模块编号");
        billmktdetail.put("rowno", "行号");
        billmktdetail.put("mktgroup", "门店组");
        billmktdetail.put("mktgroup_name", "门店组名称");
        billmktdetail.put("mktid", "门店编码");
        billmktdetail.put("mktid_name", "门店名称");
        // This covers the detail rows for channels.
        JSONObject billchanneldetail = new JSONObject();
        billchanneldetail.put("beanname", "渠道明细");
        billchanneldetail.put("ph_key", "物理主键");
        billchanneldetail.put("ph_timestamp", "时间戳");
        billchanneldetail.put("ent_id", "企业代码");
        billchanneldetail.put("billno", "单号");
        billchanneldetail.put("billmoduleid", "模块编号");
        billchanneldetail.put("rowno", "行号");
        billchanneldetail.put("chgroup", "渠道组");
        billchanneldetail.put("chgroup_name", "渠道组名称");
        billchanneldetail.put("chid", "渠道编码");
        billchanneldetail.put("chid_name", "渠道编码名称");
        // The detail maps are attached under the same keys that name the detail tables.
        beanJson.put("baccnttypedet", baccnttypedet);
        beanJson.put("baccnttypegoodsdet", baccnttypegoodsdet);
        beanJson.put("billmktdetail", billmktdetail);
        beanJson.put("billchanneldetail", billchanneldetail);

        return beanJson;
    }

    /**
     * 判断使用范围不是门店渠道全空范围 必须有而且不能为零
     */
    @Override
    public ServiceResponse checkaccnttypeyy(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // A null session or parameter returns a failure response with a code instead of throwing.
        if (jsonparam == null || jsonparam.equals("")) return ServiceResponse.buildFailure(session, "50003");
        FMybatisTemplate ft = (FMybatisTemplate) this.getStorageOperations(FMybatisTemplate.class);
        Map<String, Object> p = new HashMap<>();
        // Only "accnttype" is forwarded to the query; every other field in jsonparam is ignored.
        p.put("accnttype", jsonparam.get("accnttype"));
        Map r = ft.getSqlSessionTemplate().selectOne("select_checkdxjfpeyy", p);
        JSONObject respdata = new JSONObject();
        // The mapped query is expected to return a single row with a "cnt" column. It is parsed
        // through its string form, so any numeric type the driver returns ends up as a long.
        respdata.put("cnt", Long.parseLong(r.get("cnt").toString()));
        return ServiceResponse.buildSuccess(respdata);
    }

    /**
     * 判断券种是否被使用
     */
    public ServiceResponse checkaccnttypeuse(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (jsonparam == null || jsonparam.equals("")) return ServiceResponse.buildFailure(session, "50003");
        FMybatisTemplate ft = (FMybatisTemplate) this.getStorageOperations(FMybatisTemplate.class);
        Map<String, Object> p = new HashMap<>();
        p.put("accnttype", jsonparam.get("accnttype"));
        Map r = ft.getSqlSessionTemplate().selectOne("select_checkcoupontype", p);
        JSONObject respdata = new JSONObject();
        // Same conversion as in checkaccnttypeyy; a "cnt" above zero is what the caller reads as
        // the coupon type being in use.
        respdata.put("cnt", Long.parseLong(r.get("cnt").toString()));
        return ServiceResponse.buildSuccess(respdata);
    }


    /**
     * The unchecked warnings from the raw JSON and collection types are suppressed here.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object importGoodsExcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
        try {

            long starttime = System.currentTimeMillis();
            getLogger().info("import start: " + starttime);
            String billno = null;
            String billmoduleid = null;

            // The variables from here down to the timing block are declared but not read by the
            // code that follows.
            String outkey = "exceldata";

            String searchParam = null;
            String bjhadjmode = null;

            // 10、解析前台传递过来的参数
            Integer total_success = 0;
            Integer total_failed = 0;
            // When param is empty, billno and billmoduleid stay null and are passed on as null.
            if (!StringUtils.isEmpty(param)) {
                JSONObject json = JSON.parseObject(param);
                // A value is kept only if its string form is non-empty; otherwise the field stays
                // null.
                if (!StringUtils.isEmpty(json.get("billno").toString())) {
                    billno = json.getString("billno");
                }
                if (!StringUtils.isEmpty(json.get("billmoduleid").toString())) {
                    billmoduleid = json.getString("billmoduleid");
                }
            }

            JSONArray errarray = new JSONArray();
            JSONArray successList = new JSONArray();
            JSONArray ary = null;

            // Each file is parsed as XLSX when its name ends in ".xlsx" in any letter case, and as
            // XLS otherwise; billmoduleid is passed to the parser along with the stream.
            for (FileImportObject fio : list) {
                if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
                    ary = ExcelUtils.execltoJSONArray(fio.getStream(), "XLSX", billmoduleid);
                } else {
                    ary = ExcelUtils.execltoJSONArray(fio.getStream(), "XLS", billmoduleid);
                }
            }

            // Checking fills errarray and successList in place, and the totals below are read from
            // their sizes afterwards, so it must run before the counts are taken.
            checkCommon_GoodsImport(session, ary, billno, billmoduleid, errarray, successList);

            long xlstime = System.currentTimeMillis() - starttime;

            getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");

            if (null != successList) {
                total_success = successList.size();
            }

            if (null != errarray) {
                total_failed = errarray.size();
            }

            if (total_success > 0) {
            }

            if (total_failed > 0) {
            }

            long endtime = System.currentTimeMillis() - starttime;

            getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");

            StringBuffer sb = new StringBuffer();
            // The total is successes plus failures. With 8 successes and 2 failures the message
            // reads 合计10条, 成功8条, 失败2条, followed by an HTML line break for the front end.
            sb.append("导入数据" + "合计" + (total_success + total_failed) + "条," + "成功" + total_success + "条" + "，" + "失败" + total_failed + "条" + ",<br>");
            // 毫秒转化为秒
            sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime) / 1000.0, 3) + " s  ");
            // This divides milliseconds by 1000.0 and rounds to three decimals, so 2500 ms is
            // shown as 2.500 s.
            sb.append("总耗时: " + PrecisionUtils.doubleConvert((endtime / 1000.0), 3) + " s");

            JSONObject json = new JSONObject();
            json.put("elapsed", sb.toString());
            json.put("billno", billno);
            json.put("errtotal", total_failed);
            // A returncode of 0 is sent even when errtotal is above zero, so callers must check
            // errtotal to see whether any rows failed.
            json.put("returncode", 0);
            return json;
        } catch (Exception e) {
            // Any failure during parsing, checking or summary building is rethrown as a
            // ServiceException with code "10000" and the original message. Because it is thrown,
            // the REQUIRED transaction is still marked for rollback.
            throw new ServiceException("10000", e.getMessage());
        }

    }

    /**
     * This dispatches row checking by module id. The first checker handles the electronic coupon
     * modules, the second the printed coupon module, and the fourth the points module.
     */
    public void checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
        // Routing is by exact module id. Two ids share the first checker, and any other id matches
        // no branch, so nothing is checked and both lists stay empty. A null billmoduleid makes
        // the first equals call throw.
        if (billmoduleid.equals("6003101_1") || billmoduleid.equals("7005101_1")) {
            //101电子券
            checkCommon_GoodsImport1(session, array, billno, billmoduleid, errarray, successList);
        } else if (billmoduleid.equals("6003102_1")) {
            //102打印券
            checkCommon_GoodsImport2(session, array, billno, billmoduleid, errarray, successList);
        } else if (billmoduleid.equals("6006002_1")) {
            //积分
            checkCommon_GoodsImport4(session, array, billno, billmoduleid, errarray, successList);
        }
    }
}
