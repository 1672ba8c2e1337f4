/*
 * Answers order queries and order updates, each scoped to the session's ent_id. getlist and
 * getOrderSum turn request JSON into one MyBatis parameter map and run mapped statements against
 * it. That map holds paging, a date range whose end is pushed forward one day, optional filters,
 * and an SQL fragment whose column names come from OrderMainBean's declared fields. getinfo reads
 * one order plus its related collections. changestatus and updatecust write order fields through
 * Criteria/Update queries. Every storage handle obtained in these methods is destroyed in a
 * finally block, and changestatus stamps tmdd using getUtcTime, which picks its time source by
 * database type.
 */
package com.calnotor.omp.event.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 订单查询接口
 */
@Component("calnotor.omp.order")
public class OrderSearchServiceImpl extends BasicComponent implements OrderSearchService {

    /**
     * Returns the matched rows as a bare list, or, when datakey is given, wraps them under that
     * key together with total_results from a second count statement built from the same map.
     */
    @Override
    public ServiceResponse getlist(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 参数校验
        this.checkPara(session, jsonparam);
        // Collects every parameter handed to the getSaleorders and getSaleordersTotal statements;
        // ent_id restricts rows to the caller's enterprise.
        Map<String, Object> map = new HashMapCase();
        map.put("ent_id", session.getEnt_id());
        // 判断参数完整性
        if (StringUtils.isEmpty(jsonparam.get("page_no"))) {
            // The default is written back into jsonparam so that the isInteger check and
            // getIntValue below read it.
            jsonparam.put("page_no", "1");
        }
        // isInteger accepts an optional leading + or - followed by digits, so "1.5" or "a" is
        // rejected here with error 10000.
        if (!isInteger(jsonparam.getString("page_no"))) {
            //  判断是否全是数字
            throw new ServiceException("10000", "{0} Can't be " + jsonparam.get("page_no"), new Object[]{"page_no"});
        }
        if (StringUtils.isEmpty(jsonparam.get("page_size"))) {
            //   如果page——size为空,给一个默认值
            jsonparam.put("page_size", "100");
        }
        if (!isInteger(jsonparam.getString("page_size"))) {
            //  判断是否全是数字
            throw new ServiceException("10000", "{0} Can't be " + jsonparam.get("page_size"), new Object[]{"page_size"});
        }

        // Both values are parsed only after the regex check, so getIntValue receives digit
        // strings.
        int page_no = jsonparam.getIntValue("page_no");
        int page_size = jsonparam.getIntValue("page_size");
        // 拼装分页
        map.put("sta_size", (page_no - 1) * page_size);
        // The raw request value goes into the map, not the parsed int, so a defaulted size arrives
        // as the string "100".
        map.put("page_size", jsonparam.get("page_size"));
        if (jsonparam.containsKey("sdate") && !StringUtils.isEmpty(jsonparam.getString("sdate"))) {
            map.put("sdate", jsonparam.get("sdate"));
        }
        // edate is parsed as yyyy-MM-dd and sent as the following day, e.g. the last day of a
        // month becomes the first of the next, because Calendar.add carries into month and year; a
        // malformed date throws ParseException out of the method.
        if (jsonparam.containsKey("edate") && !StringUtils.isEmpty(jsonparam.getString("edate"))) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date edate = df.parse(jsonparam.get("edate").toString());
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(edate);
            //把日期往后增加一天,整数  往后推,负数往前移动
            calendar.add(calendar.DATE, 1);
            //这个时间就是日期往后推一天的结果
            map.put("edate", df.format(calendar.getTime()));
        }
        // Each optional filter is put in the map only when present and non-empty, so the mapped
        // statement can test for its key.
        if (jsonparam.containsKey("itemcode") && !StringUtils.isEmpty(jsonparam.getString("itemcode"))) {
            map.put("itemcode", jsonparam.get("itemcode"));
        }
        if (jsonparam.containsKey("ppcode") && !StringUtils.isEmpty(jsonparam.getString("ppcode"))) {
            map.put("ppcode", jsonparam.get("ppcode"));
        }
        if (jsonparam.containsKey("catcode") && !StringUtils.isEmpty(jsonparam.getString("catcode"))) {
            map.put("catcode", jsonparam.get("catcode"));
        }
        if (jsonparam.containsKey("popbillno") && !StringUtils.isEmpty(jsonparam.getString("popbillno"))) {
            map.put("popbillno", jsonparam.get("popbillno"));
        }
        // 返回的字段
        String[] show = null;
        // Requested show/order/group names are split on commas and kept below only if they exactly
        // equal an OrderMainBean field name; no trimming is done, so "a, b" yields " b".
        if (jsonparam.containsKey("show_field") && !StringUtils.isEmpty(jsonparam.getString("show_field"))) {
            show = jsonparam.getString("show_field").split(",");
        }
        String[] order = null;
        if (jsonparam.containsKey("order_field") && !StringUtils.isEmpty(jsonparam.getString("order_field"))) {
            order = jsonparam.getString("order_field").split(",");
        }
        String[] group = null;
        if (jsonparam.containsKey("group_field") && !StringUtils.isEmpty(jsonparam.getString("group_field"))) {
            group = jsonparam.getString("group_field").split(",");
        }


        // Accumulates "and ..." clauses that the statement receives under the key "sql".
        String sql = "";
        JSONArray showField = new JSONArray();
        JSONArray orderField = new JSONArray();
        JSONArray groupField = new JSONArray();
        // OrderMainBean's declared field names serve both as the allowed filter columns and as the
        // whitelist for show, order and group names.
        Field[] flds = OrderMainBean.class.getDeclaredFields();
        for (Field fld : flds) {
            String fldname = fld.getName();
            // A request key equal to a field name becomes a condition, e.g. market=X puts X under
            // fld_market and appends "and market=#{fld_market}".
            if (jsonparam.containsKey(fldname) && !StringUtils.isEmpty(jsonparam.getString(fldname))) {
                // 条件值以参数方式传入,不直接拼接到语句中
                String paramKey = "fld_" + fldname;
                map.put(paramKey, jsonparam.getString(fldname));
                sql += "and " + fldname + "=#{" + paramKey + "}";
            }

            // Output order follows the bean's declared field order, not the order given in the
            // request.
            if (show != null && checkoutField(show, fldname)) {
                showField.add(fldname);
            }
            if (order != null && checkoutField(order, fldname)) {
                orderField.add(fldname);
            }
            if (group != null && checkoutField(group, fldname)) {
                groupField.add(fldname);
            }
        }

        // For each key of the specgain_ptype map, adds a clause excluding bill numbers that start
        // with that key.
        if (CalcConfig.getInstance().getSpecgain_ptype() != null && CalcConfig.getInstance().getSpecgain_ptype().size()>0){
            for (String key :CalcConfig.getInstance().getSpecgain_ptype().keySet()) {
                sql += "and billno not like '"+key+"%' ";
            }
        }
        map.put("sql", sql);
        // The lists are added only when non-empty, so an absent key means no projection, ordering
        // or grouping was requested.
        if (showField != null && showField.size() > 0) {
            map.put("show_field", showField);
        }
        if (orderField != null && orderField.size() > 0) {
            map.put("order_field", orderField);
        }
        if (groupField != null && groupField.size() > 0) {
            map.put("group_field", groupField);
        }
        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        List<Object> results = db.selectList("getSaleorders", map);
        // The total row is read from the column "total" and parsed as a long.
        if (!StringUtils.isEmpty(jsonparam.get("datakey"))) {
            JSONObject json = new JSONObject();
            json.put(jsonparam.get("datakey").toString(), results);
            Map<String, Object> maps = (Map<String, Object>) db.selectOne("getSaleordersTotal", map);
            json.put("total_results", Long.parseLong(maps.get("total").toString()));
            return ServiceResponse.buildSuccess(json);
        }
        return ServiceResponse.buildSuccess(results);
    }

    /**
     * Builds the same filters as getlist but only group_field is honoured, and the rows come from
     * getSaleordersSum.
     */
    public ServiceResponse getOrderSum(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> resultMap = new HashMapCase();
        Map<String, Object> map = new HashMapCase();
        map.put("ent_id", session.getEnt_id());
        // 判断参数完整性
        if (StringUtils.isEmpty(jsonparam.get("page_no"))) {
            jsonparam.put("page_no", "1");
        }
        if (!isInteger(jsonparam.getString("page_no"))) {
            //  判断是否全是数字
            throw new ServiceException("10000", "{0} Can't be " + jsonparam.get("page_no"), new Object[]{"page_no"});
        }
        if (StringUtils.isEmpty(jsonparam.get("page_size"))) {
            //   如果page——size为空,给一个默认值
            jsonparam.put("page_size", "100");
        }
        if (!isInteger(jsonparam.getString("page_size"))) {
            //  判断是否全是数字
            throw new ServiceException("10000", "{0} Can't be " + jsonparam.get("page_size"), new Object[]{"page_size"});
        }

        if (jsonparam.containsKey("sdate") && !StringUtils.isEmpty(jsonparam.getString("sdate"))) {
            map.put("sdate", jsonparam.get("sdate"));
        }
        if (jsonparam.containsKey("edate") && !StringUtils.isEmpty(jsonparam.getString("edate"))) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date edate = df.parse(jsonparam.get("edate").toString());
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(edate);
            //把日期往后增加一天,整数  往后推,负数往前移动
            calendar.add(calendar.DATE, 1);
            //这个时间就是日期往后推一天的结果
            map.put("edate", df.format(calendar.getTime()));
        }

        if (jsonparam.containsKey("itemcode") && !StringUtils.isEmpty(jsonparam.getString("itemcode"))) {
            map.put("itemcode", jsonparam.get("itemcode"));
        }
        if (jsonparam.containsKey("ppcode") && !StringUtils.isEmpty(jsonparam.getString("ppcode"))) {
            map.put("ppcode", jsonparam.get("ppcode"));
        }
        if (jsonparam.containsKey("catcode") && !StringUtils.isEmpty(jsonparam.getString("catcode"))) {
            map.put("catcode", jsonparam.get("catcode"));
        }
        if (jsonparam.containsKey("popbillno") && !StringUtils.isEmpty(jsonparam.getString("popbillno"))) {
            map.put("popbillno", jsonparam.get("popbillno"));
        }
        // 返回的字段  group sum  count等
        String[] group = null;
        if (jsonparam.containsKey("group_field") && !StringUtils.isEmpty(jsonparam.getString("group_field"))) {
            group = jsonparam.getString("group_field").split(",");
        }


        // Same field loop as getlist: field names become bound fld_ conditions and the group
        // whitelist.
        String sql = "";
        JSONArray showField = new JSONArray();
        JSONArray orderField = new JSONArray();
        JSONArray groupField = new JSONArray();
        Field[] flds = OrderMainBean.class.getDeclaredFields();
        for (Field fld : flds) {
            String fldname = fld.getName();
            if (jsonparam.containsKey(fldname) && !StringUtils.isEmpty(jsonparam.getString(fldname))) {
                // 条件值以参数方式传入,不直接拼接到语句中
                String paramKey = "fld_" + fldname;
                map.put(paramKey, jsonparam.getString(fldname));
                sql += "and " + fldname + "=#{" + paramKey + "}";
            }

            if (group != null && checkoutField(group, fldname)) {
                groupField.add(fldname);
            }
        }

        if (CalcConfig.getInstance().getSpecgain_ptype() != null && CalcConfig.getInstance().getSpecgain_ptype().size()>0){
            for (String key :CalcConfig.getInstance().getSpecgain_ptype().keySet()) {
                sql += "and billno not like '"+key+"%' ";
            }
        }
        map.put("sql", sql);
        if (groupField != null && groupField.size() > 0) {
            map.put("group_field", groupField);
        }
        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        // datakey is fixed to "report", so the sum rows are returned wrapped under the key
        // "report".
        map.put("datakey", "report");
        List<Object> results = db.selectList("getSaleordersSum", map);
        if (!StringUtils.isEmpty(map.get("datakey"))) {
            JSONObject json = new JSONObject();
            json.put(map.get("datakey").toString(), results);
            return ServiceResponse.buildSuccess(json);
        }
        return ServiceResponse.buildSuccess(resultMap);
    }

    /**
     * 验证是否全是数字
     */
    public static boolean isInteger(String str) {
        // The pattern is compiled on every call; e.g. "-12" and "+7" match, "3a" does not.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * 看有没有该属性
     */
    public static boolean checkoutField(String[] arr, String targetValue) {
        // Exact, case-sensitive membership test by linear scan of the array.
        return Arrays.asList(arr).contains(targetValue);
    }

    /**
     * 获取对应表的数据
     */
    @Override
    public ServiceResponse getinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Returns the main order under "saleorders" plus rows from the related collections chosen
        // by "fields".
        this.checkPara(session, jsonparam);
        // The only collection names that "fields" may select.
        String[] tables = {"saleordergains", "saleorderdetail", "saleorderpay", "saleorderusecoupon", "saleordergaincoupon", "saleorderpop"};
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            throw new ServiceException("10000", "{0} is NULL ", new Object[]{"billno"});
        } else {
            String billno = jsonparam.getString("billno");
            Long ent_id = session.getEnt_id();
            JSONObject respdata = new JSONObject();
            FStorageOperations storage = null;
            try {
                storage = this.getStorageOperations();
                // The same ent_id and billno criteria select the main order and the rows of each
                // related collection.
                Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billno").is(billno);
                Query query = new Query(criteria);
                OrderMainBean order = storage.selectOne(query, OrderMainBean.class);
                // The 10003 error thrown here is caught below and rethrown with code 10000,
                // keeping its message.
                if (order == null) {
                    throw new ServiceException("10003", "[{0}]订单不存在,请检查订单数据!", new Object[]{billno});
                }
                respdata.put("saleorders", order);
                // 判读有没有fields
                if (!StringUtils.isEmpty(jsonparam.get("fields")) && !jsonparam.get("fields").equals("*")) {
                    String[] tNames = jsonparam.getString("fields").split(",");
                    String nTables = "";
                    //遍历tNames
                    for (int i = 0; i < tNames.length; i++) {
                        // Names outside tables are gathered space-separated and reported under
                        // "doesn't exist" instead of being queried.
                        if (checkoutField(tables, tNames[i])) {
                            respdata.put(tNames[i], storage.select(query, tNames[i]));
                        } else {
                            // 拼接上不存在的表
                            nTables += tNames[i] + " ";
                        }
                    }
                    if (!StringUtils.isEmpty(nTables)) {
                        respdata.put("doesn't exist", nTables);
                    }
                } else {
                    query = new Query(criteria);
                    // 遍历──返回全部的数据表
                    for (int i = 0; i < tables.length; i++) {
                        respdata.put(tables[i], storage.select(query, tables[i]));
                    }
                }
            } catch (Exception e) {
                // Any failure, including the not-found case, surfaces as error 10000 carrying the
                // original message.
                throw new ServiceException("10000", e.getMessage(), new Object[0]);
            } finally {
                if (storage != null) {
                    storage.destroy();
                }
            }
            return ServiceResponse.buildSuccess(respdata);
        }
    }


    @Override
    public ServiceResponse changestatus(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Sets whichever of invoice_status, proc_status and send_status are non-empty on the order
        // matched by ent_id and billno.
        this.checkPara(session, jsonparam);
        JSONObject respdata = new JSONObject();

        String billno = DataUtils.getJsonData(jsonparam, "billno", true, "");
        Long ent_id = session.getEnt_id();
        FMybatisTemplate storage = null;
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billno").is(billno);
            Query query = new Query(criteria);
            Update update = new Update();
            String invoice_status = DataUtils.getJsonData(jsonparam, "invoice_status", false, "");
            String proc_status = DataUtils.getJsonData(jsonparam, "proc_status", false, "");
            String send_status = DataUtils.getJsonData(jsonparam, "send_status", false, "");
            if (!StringUtils.isEmpty(invoice_status)) {
                update.set("invoice_status", invoice_status);
            }
            if (!StringUtils.isEmpty(proc_status)) {
                update.set("proc_status", proc_status);
            }
            if (!StringUtils.isEmpty(send_status)) {
                update.set("send_status", send_status);
            }
            long tmdd = getUtcTime(storage);
            // tmdd is always set, so the update is never empty even when no status was supplied.
            update.set("tmdd", tmdd);
            int respon = storage.update(query, update, OrderMainBean.class);
            // A zero count means no order matched; this is still returned as success, with the
            // message saying the order does not exist.
            if (respon == 0) {
                respdata.put("订单不存在,订单号:", billno);
            } else {
                respdata.put("订单状态修改更改,订单号:", billno);
            }

        } catch (Exception e) {
            throw new ServiceException("10000", e.getMessage(), new Object[0]);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return ServiceResponse.buildSuccess(respdata);
    }

    @Override
    public ServiceResponse updatecust(ServiceSession session, JSONObject jsonparam) throws Exception {
        this.checkPara(session, jsonparam);
        // billno and market are both checked before the update runs.
        checkRequired(jsonparam, new String[]{"billno", "market"});
        int r = 0;
        try {
            r = this.doUpdateCust(session, jsonparam);
        } catch (Exception e) {
            // Errors from the update come back as failure response 10000 instead of being thrown.
            return ServiceResponse.buildFailure(session, "10000", e.getMessage(), new Object[0]);
        }
        return ServiceResponse.buildSuccess("更新成功");
    }

    /**
     * Matches on ent_id, billno and market and returns the number of orders updated.
     */
    private int doUpdateCust(ServiceSession session, JSONObject jsonparam) throws Exception{
        FStorageOperations storage = null;
        int up = 0;
        try{
            storage = this.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("billno").is(jsonparam.get("billno"))
                    .and("market").is(jsonparam.get("market"));
            Query query = new Query(criteria);
            Update update = new Update();
            // Both values are taken as given, so a key missing from the request is written as
            // null.
            update.set("consumers_type",jsonparam.get("consumers_type"));
            update.set("consumers_id",jsonparam.get("consumers_id"));
            up = storage.update(query,update,OrderMainBean.class);
        }catch (Exception e) {
            throw  e;
        } finally {
            if(storage != null){
                storage.destroy();
            }
        }
        return up;
    }


    /**
     * Returns Unix time in seconds: SQLite uses the local clock (milliseconds / 1000), and other
     * types read the "utctime" column from a database statement.
     */
    public long getUtcTime(FMybatisTemplate storage){
        if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
            return new Date().getTime()/1000;
        }
        // SQL Server has its own statement; every other type uses the generic
        // select_UNIX_TIMESTAMP.
        if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
            Map<String,Object> map = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP_SQLServer");
            return Long.parseLong(map.get("utctime").toString());
        }
        Map<String,Object> map = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
        return Long.parseLong(map.get("utctime").toString());
    }

}
