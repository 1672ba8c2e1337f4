/*
 * Builds the daily promotion report and writes it to the todaypromotion_batch table.
 * genTodaypromotion splits the ent_id list, genTodaypromotion_byentid fans out over markets, and
 * genTodaypromotion_core runs four steps per market: delete old rows, pick event keys and fetch
 * report rows, enrich the rows, then batch insert. Rows are picked through the select_maxeid
 * statement, called with datatype 1 to 4, and then fetched by seqno in chunks. Rendering fills
 * goods fields first, then category fields keyed on the catcode just written, then fields parsed
 * from popmemo. Table column metadata is cached per instance in CACHE_FIELD.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.biz.entity.CategoryRefBean;
import com.calnotor.ocp.biz.entity.GoodsMframeBean;
import com.calnotor.ocp.biz.entity.OrganizationBean;
import com.calnotor.ocp.biz.utils.MdmUtils;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.intf.ModelReportService;
import com.google.common.collect.Lists;
import com.xxl.job.core.log.XxlJobLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * getInstance looks the bean up by this same name, so the two strings must stay equal.
 */
@Component("omp.event.model.report.new")
public class ReportServiceNewImpl extends BasicComponentService<EvtMainBean> implements ModelReportService {

    int pagesize = 2000;

    int ent_id = 0;

    /**
     * sql in执行最大个数
     */
    int exec_size = 500;

    /**
     * Static, so every instance shares one pool of 20 threads.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * Used both to map database column types and to run the batched insert of report rows.
     */
    private BatchInsService batchInsService = new BatchInsService();

    /**
     * 记录每个表的字段信息，防止重复查询
     */
    private ConcurrentHashMap<String, Set<BeanField>> CACHE_FIELD = new ConcurrentHashMap<>();

    /**
     * log builds its own local formatter on each call instead of using this field.
     */
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Goes through the Spring context, so the returned object is the managed bean with its
     * transactional proxy, not a new instance.
     */
    public static ReportServiceNewImpl getInstance() {

        return SpringBeanFactory.getBean("omp.event.model.report.new",
                ReportServiceNewImpl.class);
    }

    private void log(String msg) {

        log(msg, null);
    }

    /**
     * Only messages with a null or empty type are written; any non-empty type returns before
     * logging. For example, log("x", "debug") writes nothing.
     */
    private void log(String msg, String type) {

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sdate = sdf.format(new Date());
        if (!StringUtils.isEmpty(type)) {
            return;
        }
        getLogger().info(sdate + "--------------------xts info---------------" + msg);
    }

    /**
     * 设置游标值
     **/
    public void setTmdd(long ent_id, String tablename) throws Exception {

        JSONObject json = new JSONObject();
        json.put("ent_id", ent_id);
        json.put("tablename", tablename);

        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);

        // Update first; if no row matched this ent_id and table name, a cursor row is inserted
        // instead, so repeated calls leave one cursor per pair.
        int count = storage.getSqlSessionTemplate().update("mybatis.report.uptTmdd", json);

        if (count <= 0) {
            storage.getSqlSessionTemplate().update("mybatis.report.insertTmdd", json);
        }
    }

    /**
     * 获得游标值
     **/
    public long getTmdd(long ent_id, String tablename) throws Exception {

        JSONObject json = new JSONObject();
        json.put("ent_id", ent_id);
        json.put("tablename", tablename);

        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);

        Map<String, Object> manapara =
                (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("mybatis.report.select_tmdd", json);

        // A default of 0 is passed for a missing tmdd value, so a table with no stored cursor
        // reads as 0.
        return MapUtils.getLongValue(manapara, "tmdd", 0l);
    }

    /**
     * 修改重复营销数据标识
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    protected void updateLogFlag(double id, String flag, String result) {

        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", id);
        param.put("opflag", flag);
        param.put("opresult", result);

        // The statement is named insert_report_flag even though it is run through update(). It
        // receives the id, opflag and opresult keys built above.
        storage.getSqlSessionTemplate().update("mybatis.report.insert_report_flag", param);
    }

    /***************************************************************************
     * 
     * 把list类型的数据转换为 SQL 语句中以逗号分隔开的数据集
     ****************************************************************************/
    protected String convertList2String(List<Long> seq_list) {

        // Produces an SQL IN list: [3, 7] becomes "(3,7)". The trailing comma is cut by setLength.
        // gentodayDatas only calls this with at least one value.
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (Long key : seq_list) {
            sb.append(key + ",");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");

        return sb.toString();

    }

    /**
     * popMemo holds comma-separated key:value pairs. Keys match case-insensitively and the first
     * match wins. For example, "fdmode:1,popzkfd:0.5" with key "POPZKFD" gives "0.5"; a missing
     * key gives null.
     */
    private String getPopMemoVal(String popMemo, String key) {

        if (StringUtils.isEmpty(popMemo) || StringUtils.isEmpty(key)) {
            return null;
        }
        String[] popMemoArr = popMemo.split(",");
        for (String kv : popMemoArr) {
            String[] keyVal = kv.split(":");
            if (key.equalsIgnoreCase(keyVal[0])) {
                return keyVal[1];
            }
        }
        return null;
    }

    /**
     * 获取数据库表字段
     * 
     * @param tableName 查询的表明
     * @return BeanField set集合
     */
    public Set<BeanField> getTableFields(String tableName) {

        // Hits return the cached set, so column changes made after the first lookup are not seen
        // until the instance is recreated.
        if (CACHE_FIELD.containsKey(tableName)) {
            return CACHE_FIELD.get(tableName);
        }
        FMybatisTemplate fso = null;
        fso = this.getStorageOperations(FMybatisTemplate.class);

        Set<BeanField> beanFields = new TreeSet<>();

        List<Map<String, Object>> list_cols = fso.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName", tableName);
        int i = 0;
        for (Map<String, Object> col : list_cols) {
            BeanField bf = new BeanField();
            // Column ids follow the order in which the metadata query returns the columns,
            // starting at 0.
            bf.setColID(i++);
            bf.setColName(MapUtils.getString(col, "column_name"));
            bf.setColType(
                    batchInsService.convertToColType(fso.getDBType(), MapUtils.getString(col, "data_type")));

            beanFields.add(bf);
        }
        CACHE_FIELD.put(tableName, beanFields);
        return beanFields;
    }

    /**
     *  线程执行的次数
     *
     * @param size
     * @param maxNum
     */
    private static Integer countStep(Integer size, Integer maxNum) {

        // Ceiling division. Size 2500 with maxNum 1000 gives 3; size 0 gives 0.
        return (size + maxNum - 1) / maxNum;
    }

    // 清除报表
    public ServiceResponse ClearReportData(ServiceSession session, JSONObject jsonparam) {
        // Returns null without doing any work.
        return null;
    }

    public ServiceResponse genTodaypromotion(ServiceSession session, JSONObject jsonparam) {
        try {
            if (jsonparam.containsKey("ent_id")) {
                // ent_id may list several ids separated by commas. Each id is put into the same
                // cloned parameter object, and it is also set on the session before that
                // enterprise is processed.
                String[] ent_list = DataUtils.getJsonData(jsonparam, "ent_id", false, "").split(",");
                JSONObject json = (JSONObject) jsonparam.clone();
                json.remove("ent_id");
                for (int i = 0; i < ent_list.length; i++) {
                    json.put("ent_id", ent_list[i]);
                    session.setEnt_id(DataUtils.getJsonData(json, "ent_id", true, 0L));
                    genTodaypromotion_byentid(session, json);
                }
            } else {
                jsonparam.put("ent_id", session.getEnt_id());
                genTodaypromotion_byentid(session, jsonparam);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            XxlJobLogger.log("genTodaypromotion Exception: " + ex.getMessage());
        }

        return ServiceResponse.buildSuccess("");
    }

    public void genTodaypromotion_byentid(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (!jsonparam.containsKey("curdate")) {
            // curdate defaults to today. revdate is set two days before curdate, so curdate
            // 2024-05-10 gives a revdate of 2024-05-08.
            jsonparam.put("curdate", DateUtils.getTodayStr());
        }
        // 近两天
        jsonparam.put("revdate", DateUtils.addDays(jsonparam.getDate("curdate"), -2));

        if (!jsonparam.containsKey("mktid")) {
            List<OrganizationBean> list_orgs = MdmUtils.getMarketList(session);
            for (OrganizationBean org : list_orgs) {
                // Market code "0000" is skipped. Each other market gets a clone, so keys added
                // further down do not leak from one market into the next.
                if (org.getCode().equalsIgnoreCase("0000")) {
                    continue;
                }
                jsonparam.put("mktid", org.getCode());
                genTodaypromotion_core(session, (JSONObject) jsonparam.clone());
            }
        } else {
            genTodaypromotion_core(session, jsonparam);
        }
    }

    /**
     * Order matters: the delete runs first so a rerun does not duplicate rows. Rendering must
     * finish before the insert, because the insert writes the enriched maps.
     */
    public void genTodaypromotion_core(ServiceSession session, JSONObject jsonparam) throws Exception {
        long start_time = System.currentTimeMillis();

        String mktid = DataUtils.getJsonData(jsonparam, "mktid", false, "");

        // 1.删除当前营销+市场已生成的报表
        dodeletetodaytemp(session, mktid, jsonparam);

        // 2.生成数据
        List<Map<String, Object>> dataList = gentodayDatas(session, mktid, jsonparam);

        // 3.数据渲染 & 入库
        if (dataList != null && dataList.size() > 0) {
            // 渲染主档
            dataList = rendertodayReport(session, mktid, dataList);
            // 入库
            insertTodayReport(dataList);
        }

        XxlJobLogger.log("生成数据完成：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, dataList.size(), System.currentTimeMillis() - start_time);
    }

    /**
     * 报表批量写入
     *
     * @param dataList
     */
    private int insertTodayReport(List<Map<String, Object>> dataList) throws Exception {

        // 2. tabale name need to write data
        Set<BeanField> beanFields = getTableFields("todaypromotion_batch");

        // 3. batch insert datas
        batchInsService.batchInsert(getStorageOperations(FMybatisTemplate.class),
                beanFields, dataList, "todaypromotion_batch", 1000);

        return dataList.size();
    }

    @Transactional(propagation = Propagation.REQUIRED)
    protected void dodeletetodaytemp(ServiceSession session, String mktid, JSONObject json)
            throws Exception {
        long start_time = System.currentTimeMillis();

        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);

        // Deletes the rows matching the keys in json, such as ent_id, mktid and the date fields,
        // so only this market's report is replaced.
        int rows = storage.getSqlSessionTemplate().delete("mybatis.report.gen.delete_todaypromotionreport", json);

        XxlJobLogger.log("删除记录完成：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, rows, System.currentTimeMillis() - start_time);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public List<Map<String, Object>> gentodayDatas(ServiceSession session, String mktid, JSONObject json)
            throws Exception {
        long start_time = System.currentTimeMillis();

        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);

        List<Map<String, Object>> over_all_list = null;
        List<Map<String, Object>> over_list = new ArrayList<>();
        List<Map<String, Object>> need_list = new ArrayList<>();
        List<Map<String, Object>> alllist = new ArrayList<>();

        // 1.查找日期范围的主档
        JSONObject over_json = (JSONObject) json.clone();
        // datatype 1 selects the candidate rows over the date range. Each candidate is then probed
        // on its own with datatype 2.
        over_json.put("datatype", "1");
        over_all_list = storage.getSqlSessionTemplate().selectList("mybatis.report.gen.select_maxeid", over_json);

        int rowno = 0;
        List<Map<String, Object>> templist = new ArrayList<>();
        for (Map<String, Object> row : over_all_list) {
            rowno++;

            JSONObject json_row = (JSONObject) json.clone();
            List<Map<String, Object>> needtemplist = new ArrayList<>();
            needtemplist.add(row);
            json_row.put("list", needtemplist);
            json_row.put("datatype", "2");
            List<Map<String, Object>> valid_list =
                    storage.getSqlSessionTemplate().selectList("mybatis.report.gen.select_maxeid", json_row);
            // 存在生效前修改
            if (valid_list == null || valid_list.size() <= 0) {
                // 可以取上一次数据
                over_list.add(row);
                templist.add(row);
            } else {
                // A candidate that the probe does find is skipped. If it is the last row, the
                // queued candidates are still sent with datatype 3 so they are not lost.
                if (rowno == over_all_list.size() && templist.size() > 0) {
                    json_row.put("datatype", "3");
                    json_row.put("list", templist);
                    valid_list =
                            storage.getSqlSessionTemplate().selectList("mybatis.report.gen.select_maxeid", json_row);
                    templist.clear();
                    // 是有效日前最大的evtid
                    need_list.addAll(valid_list);
                }
                continue;
            }

            // Queued candidates are flushed when the running row count is a multiple of exec_size
            // (500) on a queued row, or at the last row. json_row holds a reference to templist,
            // so the list may only be cleared after the query has run.
            if ((rowno % exec_size == 0) || (rowno == over_all_list.size())) {
                json_row.put("datatype", "3");
                json_row.put("list", templist);
                valid_list =
                        storage.getSqlSessionTemplate().selectList("mybatis.report.gen.select_maxeid", json_row);
                templist.clear();
                // 是有效日前最大的evtid
                need_list.addAll(valid_list);
            }
        }

        JSONObject valid_json = (JSONObject) json.clone();
        // datatype 4 adds the directly valid rows to the set to be resolved.
        valid_json.put("datatype", "4");
        List<Map<String, Object>> valid_list =
                storage.getSqlSessionTemplate().selectList("mybatis.report.gen.select_maxeid", valid_json);

        // 有效数据
        need_list.addAll(valid_list);

        Map<String, Object> map_evt = new HashMap<>();
        Map<String, Object> map_seq = new HashMap<>();

        for (Map<String, Object> row : need_list) {
            // The key is etype, org_code and cstr2 joined by commas. For example, "A,001,X" groups
            // every row of type A for org 001 and cstr2 X.
            String key = MapUtils.getString(row, "etype").concat(",").concat(MapUtils.getString(row, "org_code"))
                    .concat(",").concat(MapUtils.getString(row, "cstr2"));
            // 是否存在对应的数据
            if (!map_evt.containsKey(key)) {
                map_evt.put(key, MapUtils.getLongValue(row, "evt_id"));
                map_seq.put(key, MapUtils.getLongValue(row, "seqno"));
            } else {
                // 比较evt大小
                if (Long.parseLong(MapUtils.getString(map_evt, key)) < Long.parseLong(MapUtils.getString(row, "evt_id"))) {
                    map_evt.put(key, MapUtils.getLongValue(row, "evt_id"));
                    map_seq.put(key, MapUtils.getLongValue(row, "seqno"));
                }
            }

        }

        need_list.clear();
        for (String key : map_evt.keySet()) {
            Map<String, Object> row = new HashMap<>();
            // Splitting with limit -1 keeps trailing empty parts, so an empty cstr2 still yields
            // three fields.
            row.put("etype", key.split(",", -1)[0]);
            row.put("org_code", key.split(",", -1)[1]);
            row.put("cstr2", key.split(",", -1)[2]);
            row.put("evt_id", map_evt.get(key));
            row.put("seqno", map_seq.get(key));
            need_list.add(row);
        }

        // over_list is appended without the per-key deduplication, so its rows go straight to the
        // seqno lookup.
        alllist.addAll(need_list);
        alllist.addAll(over_list);
        XxlJobLogger.log("查找主键完毕：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, alllist.size(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();

        List<Map<String, Object>> result = new ArrayList<>();

        List<Long> seq_list = new ArrayList<>();
        for (int i = 0; i < alllist.size();) {
            seq_list.clear();
            templist.clear();
            // Takes up to 1000 seqnos per round, so 2300 keys run as three queries of 1000, 1000
            // and 300 rows. Each query gets both the IN string and the matching row list.
            for (int n = 0; n < 1000; n++) {
                if (i >= alllist.size()) {
                    break;
                }
                seq_list.add(MapUtils.getLongValue(alllist.get(i), "seqno"));
                templist.add(alllist.get(i));
                i++;
            }
            JSONObject json_row = (JSONObject) json.clone();
            json_row.put("seqstr", convertList2String(seq_list));
            json_row.put("list", templist);
            result.addAll(storage.getSqlSessionTemplate().selectList("mybatis.report.gen.get_todaypromotion_report", json_row));
        }

        XxlJobLogger.log("检索数据完毕：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, result.size(), System.currentTimeMillis() - start_time);

        return result;
    }

    /**
     * 渲染报表数据
     * 
     * @param dataList
     */
    private List<Map<String, Object>> rendertodayReport(ServiceSession session, String mktid, List<Map<String, Object>> dataList) throws Exception {
        long start_time = System.currentTimeMillis();

        // Both master-data lookups send at most 1000 distinct codes per call.
        int maxNum = 1000;
        AtomicInteger renderRows = new AtomicInteger();

        Set<String> setItem = new HashSet<>();
        Set<String> setCate = new HashSet<>();

        List<GoodsMframeBean> listItem = new ArrayList<>();
        List<CategoryRefBean> listCate = new ArrayList<>();

        // 获取商品
        dataList.stream().forEach(map -> setItem.add(MapUtils.getString(map, "itemcode")));
        XxlJobLogger.log("商品去重编码：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, setItem.size(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();

        if (setItem.size() > 0) {
            List<List<String>> setItemPages = Lists.partition(new ArrayList<>(setItem), maxNum);
            setItemPages.forEach(list -> {
                try {
                    String itemList = list.stream().collect(Collectors.joining(","));
                    // A page that throws is printed and skipped, so rows in that page keep their
                    // unrendered goods fields.
                    listItem.addAll(MdmUtils.getGoodsMframeByAll(session, mktid, itemList));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
            setItemPages = null;
        }
        XxlJobLogger.log("获取商品字典：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, listItem.size(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();


        renderRows.set(0);
        // Each goods record scans every row and matches itemcode case-insensitively. renderRows
        // counts matched row updates, so a row matched by two goods records is counted twice.
        listItem.stream()
                .forEach(bean -> dataList.stream()
                        .filter(map -> MapUtils.getString(map, "itemcode").equalsIgnoreCase(bean.getItem_code())).forEach(map -> {
                            map.put("barcode", bean.getBarcode());
                            map.put("itemname", bean.getItem_name());
                            map.put("catcode", bean.getCat_code());
                            map.put("catcode_name", bean.getCat_name());
                            map.put("brand", bean.getBrand_code());
                            map.put("brand_name", bean.getBrand_name());
                            map.put("supid", bean.getVendor_id());
                            map.put("supid_name", bean.getVendor_name()); // 供应商
                            map.put("mfid", bean.getGz_code());
                            map.put("mfid_name", bean.getGz_name()); // 费用部门,管制类型
                            map.put("purchase_price", bean.getPurchase_price());// 进价
                            map.put("saleprice", bean.getSale_price());// 售价
                            map.put("unit", bean.getUnit());// 单位
                            map.put("spec", bean.getSpec());// 规格
                            map.put("content", bean.getContent());// 功效
                            map.put("origin", bean.getOrigin()); // 产地
                            renderRows.getAndIncrement();
                        }));
        XxlJobLogger.log("渲染商品完毕：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, renderRows.get(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();


        // 获取类别
        dataList.stream().forEach(map -> setCate.add(MapUtils.getString(map, "catcode")));
        XxlJobLogger.log("类别去重编码：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, setCate.size(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();

        if (setCate.size() > 0) {
            List<List<String>> setCatePages = Lists.partition(new ArrayList<>(setCate), maxNum);
            setCatePages.forEach(list -> {
                try {
                    String leafList = list.stream().collect(Collectors.joining(","));
                    listCate.addAll(MdmUtils.getCatetoryRefByLeaf(session, leafList));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            setCatePages = null;
        }
        XxlJobLogger.log("获取类别字典：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, listCate.size(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();

        renderRows.set(0);
        // Category codes come from catcode, which the item step has just set. Item rendering must
        // therefore run before this. Rows with a null catcode are compared as an empty code.
        listCate.stream()
                .forEach(bean -> dataList.stream()
                        .filter(map -> MapUtils.getString(map, "catcode", "").equalsIgnoreCase(bean.getClass5_code()))
                        .forEach(map -> {
                            // Maps the leaf category (class5) to its level-2 code as section and
                            // its level-4 code as article.
                            map.put("section", bean.getClass2_code());// 中类
                            map.put("article", bean.getClass4_code());// 细类
                            renderRows.getAndIncrement();
                        }));
        XxlJobLogger.log("渲染类别完毕：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, renderRows.get(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();

        // 如果活动分摊在pop_memo字段，需要单独进行解析，获取出分摊相关的数据
        dataList.stream().forEach(map -> {
            // Rows with no popmemo take the default "N/A" and are skipped, as are rows whose value
            // is literally "N/A". The other rows get fdmode, popzkfd and fdresult, each set to
            // null when its key is absent.
            if (!"N/A".equalsIgnoreCase(MapUtils.getString(map, "popmemo", "N/A"))) {
                String popMemo = MapUtils.getString(map, "popmemo");
                map.put("popmemo", popMemo);
                map.put("fdmode", getPopMemoVal(popMemo, "fdmode"));
                map.put("popzkfd", getPopMemoVal(popMemo, "popzkfd"));
                map.put("fdresult", getPopMemoVal(popMemo, "fdresult"));
            }
        });
        XxlJobLogger.log("渲染分摊完毕：门店【{}】, 行数【{}】，耗时【{} ms】", mktid, dataList.size(), System.currentTimeMillis() - start_time);
        start_time = System.currentTimeMillis();

        // 主动回收资源
        setItem.clear();
        setCate.clear();
        listItem.clear();
        listCate.clear();

        return dataList;
    }


    /**
     * Returns null without generating anything.
     */
    public ServiceResponse genPromotionreport(ServiceSession session, JSONObject jsonparam) throws Exception {
        return null;
    }

    /**
     * Returns null without generating anything.
     */
    public ServiceResponse genDaypromotionreport(ServiceSession session, JSONObject jsonparam) {
        return null;
    }
}
