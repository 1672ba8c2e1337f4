/*
 * Pulls master-table rows and their detail-table rows from a remote endpoint, page by page, and
 * writes them into local storage under one enterprise id. syncmodel copies the request parameters
 * into instance fields. doSync then guards against overlapping runs and checks the store.
 * doManualSync loops over master pages and, inside each page, over detail sub-pages. For each it
 * fetches with getEventList, rewrites master rows with doInsDb, clears and bulk-inserts detail
 * rows, and advances the stored last-sync value through uptThisDate. Every step reads the shared
 * fields, so they must be set before doSync runs, and each slice's writes are committed in their
 * own transaction except on SQLite.
 */
package com.calnotor.omp.event.model.sync;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.trans.TransactionManager;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.model.component.PopModelSliceBase;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * All sync settings live in mutable instance fields, so one instance carries exactly one
 * configuration at a time; each syncmodel call overwrites what the previous call set.
 */
public class SyncModelDataServiceImpl extends PopModelSliceBase {
    //本地企业ID
    private long loc_entid;

    //服务是否开启
    private boolean enable;

    //主表表名
    private String mastertable;
    //主表数据更新时间字段名
    private String mastertable_tmddcolname;
    //需要从主表关联查询的子表
    private String subtables;
    //元数据字段名称
    private String metadataColName = "metadata";

    //同步集团端获取的门店号
    private String store;

    //同步集团端获取的单据号
    private String billid;

    //获取主数据的集团端组件的url地址
    private String url;
    //集团端组件的输出输出调用，默认调用RestUtils
    private String RestClientObj = "RestUtils";

    //每次从集团端获取主表的数据页大小
    private int pagesize;

    //每次从集团端获取数据明细分批大小
    private int subPagesize;

    // 比当前时间晚n秒，防止当前时间服务器延迟的情况
    private int seconds = 10;

    /**
     * Looks up the bean named "SyncModelService", so callers share the container-managed instance
     * and its field values.
     */
    public static SyncModelDataServiceImpl getInstance() {
        return SpringBeanFactory.getBean("SyncModelService", SyncModelDataServiceImpl.class);
    }
    
    /**
     * Used both to map database column types to BeanField types and to batch-insert detail rows.
     */
    private BatchInsService batchInsService = new BatchInsService();

    /*
     * Key: 表名 Value: 表字段
     * */
    private ConcurrentHashMap<String, Set<BeanField>> CACHE_FIELD = new ConcurrentHashMap<>();

    //防止上一次时间没有执行完成，然后定时任务重新执行的标识
    private boolean isRunning = false;


    /**
     * Fetches the first detail sub-page with no master-key filter, which is the request made at
     * the start of each master page.
     */
    public JSONObject getEventList(long tmdd, long maxtmdd, int pageno) {
        return getEventList(tmdd, maxtmdd, pageno, 1, null);
    }

    /**
     * Builds the JSON post body from the shared fields and returns the response's data object, or
     * null when the request throws.
     */
    public JSONObject getEventList(long tmdd, long maxtmdd, int pageno, int subPageNo, List<String> evts) {
        JSONObject postparam = new JSONObject();
        // With a bill id, the lower bound is sent as 0 so the bill is matched whatever was synced
        // before; only the upper bound still limits it.
        if (!StringUtils.isEmpty(billid)) {
            postparam.put("billid", billid);
            postparam.put("tmdd", 0);
            postparam.put("maxtmdd", maxtmdd);
        } else {
            postparam.put("tmdd", tmdd);
            postparam.put("maxtmdd", maxtmdd);
        }
        //子表的分页大小要设置比主表大，不然有可能全部取不完
        if (subPagesize <= pagesize) {
            // The field itself is changed, so the raised value persists for later calls; e.g.
            // pagesize 10 with subPagesize 10 becomes 11.
            subPagesize = pagesize + 1;
        }
        postparam.put("mastertable", mastertable);
        postparam.put("store", store);
        postparam.put("page_no", pageno);
        postparam.put("page_size", pagesize);
        postparam.put("sub_pageno", subPageNo);
        postparam.put("sub_pagesize", subPagesize);

        if (evts != null && evts.size() > 0) {
            // Keys are joined with commas, e.g. ["A1","B2"] becomes "A1,B2"; an empty or null list
            // sends no filter.
            postparam.put("evt_list", String.join(",", evts));
        }

        //调用远程
        RestClientUtils restclient = SpringBeanFactory.getBean(RestClientObj, RestClientUtils.class);
        ServiceResponse retdata = null;
        try {
            XxlJobLogger.log("检索模型：" + postparam.toString());
            // The rest client is the bean named by RestClientObj, so swapping that name changes
            // the transport without touching this method.
            retdata = restclient.sendRequest(null, url, postparam.toString(), "HGO:");
        } catch (Exception e) {
            getLogger().error(e.getMessage());
            XxlJobLogger.log("检索异常：" + e.getMessage());
            // Returning null signals failure: doManualSync treats it as the end of data on a
            // master page but aborts the sync on a detail sub-page.
            return null;
        }
        return (JSONObject) retdata.getData();
    }

    /**
     * Reads the "lastsyncdate" record for this enterprise and table; with no record it returns 0,
     * so the first run fetches from the very beginning.
     */
    public long getLastSyncdate(String tablename) {

        FStorageOperations fso = getStorageOperations();

        Criteria criteria = Criteria.where("ent_id").is(this.loc_entid).and("tablename").is(tablename);
        Query query = new Query(criteria);
        Map<String, Object> querydata = fso.selectOne(query, "lastsyncdate");

        if (querydata != null && querydata.containsKey("lastsyncdate")) {
            // Going through toString lets the stored value be either a number or a numeric string.
            return Long.parseLong(querydata.get("lastsyncdate").toString());
        }
        return 0;

    }

    /*
     * 获取表的主键定义,metadata
     * */
    public JSONObject getTableMetadata(String tablename, String metadata) {
        // Metadata maps each table name to its key column, e.g. {"orders":"billno"} gives tablekey
        // "billno"; a table missing from it gives a null tablekey.
        JSONObject jsonmeta = JSONObject.parseObject(metadata);

        JSONObject rtn = new JSONObject();
        rtn.put("tablekey", jsonmeta.get(tablename));

        return rtn;
    }


    /**
     * 删除子表数据
     */
    public void delsubtabledata(String keyvalue, String metadata) {
        // Subtables is a comma list; empty entries are skipped, so "a,,b" deletes from a and b
        // only.
        String[] subtabs = this.subtables.split(",");
        for (int i = 0; i < subtabs.length; i++) {
            String subtable = subtabs[i];
            if (!StringUtils.isEmpty(subtable)) {
                deldata(subtable, metadata, keyvalue);
            }
        }
    }

    /**
     * 按主键值删除表数据
     */
    public void deldata(String tab, String metadata, String keyvalue) {
        // Deletes this enterprise's rows whose key column equals the single value given.
        JSONObject tableMetadata = getTableMetadata(tab, metadata);

        String tablekey = (String) tableMetadata.get("tablekey");
        FStorageOperations fso = getStorageOperations();

        Criteria criteria = Criteria.where("ent_id").is(loc_entid).and(tablekey).is(keyvalue);
        Query query = new Query(criteria);

        fso.delete(query, tab);
    }

    /**
     * 批量删除子表数据
     *
     * @return 删除的行数
     */
    public int delSubTableDataBatch(List<String> keyvalues, String metadata) throws Exception {
        // Sums the per-table delete counts; tables skipped as empty add nothing.
        String[] subtabs = this.subtables.split(",");
        int rows = 0;
        for (int i = 0; i < subtabs.length; i++) {
            String subtable = subtabs[i];
            if (!StringUtils.isEmpty(subtable)) {
                rows += deldataBatch(subtable, metadata, keyvalues);
            }
        }
        return rows;
    }

    /**
     * 根据主键值批量删除表的数据
     *
     * @return 删除的行数
     */
    public int deldataBatch(String tab, String metadata, List<String> keyvalues) throws Exception {
        JSONObject tableMetadata = getTableMetadata(tab, metadata);

        // A detail table with no key entry in the metadata is left untouched and counts 0 rows.
        String tablekey = DataUtils.getJsonData(tableMetadata, "tablekey", false, "");
        if (StringUtils.isEmpty(tablekey)) {
            return 0;
        }

        FStorageOperations fso = getStorageOperations();

        // One IN query per table removes the rows for all given master keys at once.
        Criteria criteria = Criteria.where("ent_id").is(loc_entid).and(tablekey).in(keyvalues);
        Query query = new Query(criteria);

        return fso.delete(query, tab);
    }

    /*
     * 获取元数据切片
     * */
    private List<String> getMetaSlice(String metadata) {
        // Reads the "slice" list from the metadata; for a non-global model with no slices it
        // returns one NOT_EFFECT entry, so the caller's per-slice loop runs once without switching
        // slice, while a global model with no slices gets an empty list and that loop writes
        // nothing.
        List<String> result = new ArrayList<String>();
        JSONObject jsonmeta = JSONObject.parseObject(metadata);
        if (jsonmeta.containsKey("slice")) {
            result.addAll((List<String>) jsonmeta.get("slice"));
        }
        if (result.size() <= 0) {
            // 非全局模型 set N/A
            if (!isWriteSlice()) {
                result.add(NOT_EFFECT);
            }
        }
        return result;
    }

    /**
     * 判断是否有下一页明细
     */
    private boolean hasNextPage(String metadata) throws Exception {
        JSONObject jsonmeta = JSONObject.parseObject(metadata);
        // Only "next_page" equal to Y, in any case, means more detail sub-pages; a missing flag
        // defaults to N.
        return DataUtils.getJsonData(jsonmeta, "next_page", false, "N").equalsIgnoreCase("Y");
    }

    /*
     *@return 返回主表中数据更新时间字段的值,用于修改最新的同步日期
     */
    public long doInsDb(String tab, Object data, String metadata, List<String> keyVals) {

        // Writes one row to the given table under loc_entid and appends its key value to keyVals;
        // it returns the row's update-time value only for master rows, otherwise 0.
        JSONObject tableMetadata = getTableMetadata(tab, metadata);
        JSONObject tabdata = (JSONObject) data;

        String tablekey = (String) tableMetadata.get("tablekey");
        String tmddColName = this.mastertable_tmddcolname;
        String tablekeyvalue = null;
        if (StringUtils.isEmpty(tablekey)) {
            //没找到主键,写入错误日志
            getLogger().error(data);
            // A row whose table has no key in the metadata is logged and not written, and its key
            // is not added to keyVals.
            return 0;
        }

        // The key value is read before ent_id is added, so it always comes from the remote row.
        tablekeyvalue = tabdata.getString(tablekey);

        // The rownum_ column is dropped so it is not stored with the row.
        tabdata.remove("rownum_");
        tabdata.put("ent_id", loc_entid);
        // The key is added even for detail tables, since keyVals is the caller's record of every
        // row written in this pass.
        keyVals.add(tablekeyvalue);

        FStorageOperations fso = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(loc_entid).and(tablekey).is(tablekeyvalue);
        Query query = new Query(criteria);
        if (tab.equalsIgnoreCase(this.mastertable)) {
            // Master rows are deleted then inserted, so a re-sent master replaces the local copy;
            // other tables only insert.
            fso.delete(query, tab);
        }
        fso.insert(tabdata, tab);

        if (tab.equalsIgnoreCase(this.mastertable) && tabdata.containsKey(tmddColName)) {
            // E.g. a master row whose update-time column holds 1700 returns 1700; the caller keeps
            // the largest such value.
            return tabdata.getLongValue(tmddColName);
        } else return 0;

    }

    /**
     * Synchronized, so concurrent calls on the shared bean run one after another. Defaults apply
     * when keys are absent: page_size 10, sub_pagesize 10000, seconds 10 and ent_id 0. The store
     * value passes through Utils.getEnvValue first, and enable is always set true here.
     */
    public synchronized ServiceResponse syncmodel(ServiceSession session, JSONObject jsonparam) throws Exception {
        checkPara(session, jsonparam);
        // 检索主表
        this.setMastertable(DataUtils.getJsonData(jsonparam, "master_table", true, ""));
        // 检索子表
        this.setSubtables(DataUtils.getJsonData(jsonparam, "sub_table", false, ""));
        // 主表数据更新时间字段名
        this.setMastertable_tmddcolname(DataUtils.getJsonData(jsonparam, "tmdd_col", true, ""));
        // 远程地址url
        this.setUrl(DataUtils.getJsonData(jsonparam, "remote_url", true, ""));
        // 同步集团端获取的门店号
        this.setStore(Utils.getEnvValue(DataUtils.getJsonData(jsonparam, "store", false, "")));
        // 每次从集团端获取主表的数据页大小，默认10条
        this.setPagesize(DataUtils.getJsonData(jsonparam, "page_size", false, 10));
        // 服务开启
        this.setEnable(true);
        // 本地企业ID
        this.setLoc_entid(DataUtils.getJsonData(jsonparam, "ent_id", false, 0L));

        // 同步集团端获取的单据号
        this.setBillid(DataUtils.getJsonData(jsonparam, "billid", false, ""));
        // 偏移秒数，默认10秒
        this.setSeconds(DataUtils.getJsonData(jsonparam, "seconds", false, 10));

        // 子表分页大小，默认一万条
        this.setSubPagesize(DataUtils.getJsonData(jsonparam, "sub_pagesize", false, 10000));

        // The message from doSync, null when the run was skipped, is wrapped as a success
        // response.
        return ServiceResponse.buildSuccess(doSync());
    }

    /*
     * 与集团端进行数据同步
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String doSync() throws Exception {
        // 主任务防重
        if (isRunning) {
            // A run already flagged as in progress makes this call return null without syncing.
            return null;
        }
        try {
            isRunning = true;

            // The store check covers an empty result from Utils.getEnvValue, since syncmodel
            // always sets enable true.
            if (this.isEnable() == false || StringUtils.isEmpty(store)) {
                XxlJobLogger.log("未开启同步参数！");
                return null;
            }
            return doManualSync();
        } finally {
            // The flag is cleared in finally, so an exception thrown by the sync still lets the
            // next run start.
            isRunning = false;
        }
    }

    /*
     * 手动同步
     * */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String doManualSync() throws Exception {
        // 本次任务开始时间
        long first_time = System.currentTimeMillis();
        // 上一次同步日期
        long lastdate = getLastSyncdate(this.mastertable);

        // The fetch window runs from the stored last-sync value up to the database clock minus
        // seconds; thisdate collects the largest master update time seen across all pages.
        long thisdate = 0; //这一组数据的最大单据日期
        int thiseventnum = 0; //总事件数
        String metadata = null;

        // 当前数据库操作模板
        FMybatisTemplate fso = getStorageOperations(FMybatisTemplate.class);
        // 从数据库获取当前时间戳
        Map<String, Object> map = (Map<String, Object>) fso.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
        // The database clock is read rather than the local one, so the upper bound matches the
        // time base of the stored rows.
        long utctime = Long.parseLong(map.get("utctime").toString());
        // 比当前时间晚n秒，防止当前时间服务器延迟的情况
        utctime -= seconds;

        // start_time times each step for the job log; group_time times one master page including
        // its sub-pages.
        long start_time = 0;
        long group_time = 0;

        // 保存上次切片
        String currSlice = null;

        // Master pages are numbered from 1 and requested until one comes back empty or null.
        int pageno = 1;
        String rtnmsg = "没有数据需要同步";
        //按主表分页检索数据，每页再按明细分页同步
        while (true) {
            start_time = System.currentTimeMillis();
            group_time = System.currentTimeMillis();

            Map<String, Object> eventlist = getEventList(lastdate, utctime, pageno);
            XxlJobLogger.log("检索完毕，开始同步：{} ms", System.currentTimeMillis() - start_time);
            // 时间戳
            start_time = System.currentTimeMillis();

            // A null or empty master page ends the run normally, so a failed first fetch returns
            // the default no-data message.
            if (eventlist == null || eventlist.size() < 1) break;

            // Detail sub-pages restart at 1 for every master page.
            int subPageno = 1;
            // keyVals is only replaced when a response carries master rows, so later sub-page
            // requests reuse the keys collected on sub-page 1.
            List<String> keyVals = null;
            while (true) {
                // 优先取返回数据中的元数据，没有则按主表读取
                if (eventlist.containsKey(metadataColName)) {
                    // Metadata is re-read from every response, so a sub-page's own metadata,
                    // including its next_page flag, drives that pass.
                    metadata = eventlist.get(metadataColName).toString();
                } else {
                    // 主表
                    metadata = getMetadata(mastertable);
                }

                // 保存当前切片
                currSlice = SliceBase.getCurrentSlice();
                // 同一组数据切片分批插入
                for (String slice : getMetaSlice(metadata)) {
                    // 同一组数据切换片
                    if (!NOT_EFFECT.equalsIgnoreCase(slice)) {
                        // NOT_EFFECT leaves the current slice unchanged instead of switching to
                        // it.
                        SliceBase.setCurrentSlice(slice);
                    }
                    // 启用事务
                    TransactionStatus transStatus = null;
                    // SQLite writes run without a transaction, so writes completed before an error
                    // are kept.
                    if (fso.getDBType() != QueryExtractor.DBTYPE.SQLITE) {
                        transStatus = TransactionManager.newTransaction();
                    }

                    try {

                        // 主表
                        List<Object> mtabledata = (List<Object>) eventlist.get(mastertable);

                        // Sub-page responses may carry no master rows, in which case only detail
                        // tables are written and no details are cleared.
                        if (mtabledata != null && mtabledata.size() > 0) {

                            keyVals = new ArrayList<>();
                            thiseventnum += mtabledata.size();

                            for (int i = 0; i < mtabledata.size(); i++) {
                                //2、本地数据新增和更新
                                JSONObject rowdata = (JSONObject) mtabledata.get(i);
                                String thisKeyVal = null;
                                //记录本次主表的主键
                                long rowdate = doInsDb(mastertable, rowdata, metadata, keyVals);
                                // thisdate keeps the maximum across rows and pages, e.g. rows with
                                // 100, 300 and 200 leave 300.
                                if (rowdate > thisdate) thisdate = rowdate;
                            }
                            XxlJobLogger.log("插入主表{}完成: {} 行, {} ms", mastertable, mtabledata.size(), System.currentTimeMillis() - start_time);

                            //4、批量删除本次同步的单号相关的明细
                            if (keyVals != null && keyVals.size() > 0) {
                                // Existing details of the masters just written are removed before
                                // fresh details are inserted, so a re-synced bill's lines are
                                // replaced rather than duplicated; later sub-pages only append.
                                int detail_rows = delSubTableDataBatch(keyVals, metadata);
                                XxlJobLogger.log("删除子表完成: {} 行, {} ms", detail_rows, System.currentTimeMillis() - start_time);
                            }
                        }

                        // 时间戳
                        start_time = System.currentTimeMillis();


                        //3、循环写入子表数据
                        for (Map.Entry<String, Object> entry : eventlist.entrySet()) {
                            String tablename = entry.getKey();
                            // The metadata entry shares the response map with table data and is
                            // not a table.
                            if (tablename.equalsIgnoreCase(metadataColName)) continue;

                            // Rows are narrowed to those belonging to the slice currently being
                            // written.
                            List<Map<String, Object>> tabledata = filterSliceData((List<Map<String, Object>>) entry.getValue(), slice);

                            //非主表数据
                            if (tablename.equalsIgnoreCase(mastertable) == false) {
                                if (tabledata != null && tabledata.size() > 0) {

                                    // 批量插入明细
                                    // 提前收集好表字段
                                    Set<BeanField> fields = this.getTableFields(tablename);

                                    // Detail rows go in batches of 1000 through the
                                    // "StorageOperation" bean, using the cached column set for the
                                    // table.
                                    batchInsService.batchInsert(SpringBeanFactory.getBean("StorageOperation", FMybatisTemplate.class),
                                            fields, tabledata, tablename, 1000);

                                    XxlJobLogger.log("插入子表{}完成: {} 行, {} ms", tablename, tabledata.size(), System.currentTimeMillis() - start_time);
                                    // 时间戳
                                    start_time = System.currentTimeMillis();
                                }
                            }
                        }

                        // When no master row carried the update-time column, the window's upper
                        // bound is stored instead, so the next run starts where this window ended.
                        if (thisdate == 0) thisdate = utctime;
                        //5、修改最新的同步日期 (once the last detail sub-page of these masters is in)
                        if (!hasNextPage(metadata)) uptThisDate(this.mastertable, thisdate);

                        // Commit happens per slice, so slices written before a later slice fails
                        // stay committed.
                        if (fso.getDBType() != QueryExtractor.DBTYPE.SQLITE) {
                            //提交事务
                            TransactionManager.commit(transStatus);
                        }

                    } catch (Exception e) {
                        // The slice is restored before rethrowing so the caller's thread is left
                        // on its original slice.
                        SliceBase.setCurrentSlice(currSlice);
                        if (fso.getDBType() != QueryExtractor.DBTYPE.SQLITE) {
                            //回滚事务
                            TransactionManager.rollback(transStatus);
                            getLogger().error(e.getMessage());
                            XxlJobLogger.log("同步异常：" + e.getMessage());
                        }
                        // Rethrowing aborts the whole sync; doSync's finally still clears the
                        // running flag.
                        throw e;
                    }
                }
                // 还原currslice
                SliceBase.setCurrentSlice(currSlice);

                // 是否有明细分页
                if (hasNextPage(metadata)) {
                    // Sub-page numbers continue from 2, with the same master page number and
                    // window.
                    subPageno++;
                    // 明细分页检索 - 增加keyVals参数
                    eventlist = getEventList(lastdate, utctime, pageno, subPageno, keyVals);
                    // A failed fetch stops the sync, so the sync date stays before these masters
                    if (eventlist == null) throw new ServiceException("10000", "{0} sub page {1} failed", url, subPageno);
                    // An empty sub-page ends detail paging for this master page.
                    if (eventlist.size() < 1) break;
                    XxlJobLogger.log("检索子分页{}完毕，开始同步：{} ms", subPageno, System.currentTimeMillis() - start_time);
                    start_time = System.currentTimeMillis();
                } else {
                    break;
                }
            }

            // The count is the running total of master rows across all pages so far, not just this
            // page.
            rtnmsg = "已同步 " + String.valueOf(thiseventnum) + " 组数据";
            //日志监控
            XxlJobLogger.log("已同步 {} 组数据，本轮耗时： {} ms", String.valueOf(thiseventnum), System.currentTimeMillis() - group_time);
            //循环分批取数据进行同步
            pageno++;
        }

        // 总统计
        XxlJobLogger.log("本次执行完毕，累计同步 {} 组活动，累计耗时： {} ms", String.valueOf(thiseventnum), System.currentTimeMillis() - first_time);

        // Returns the default no-data message when the first master page was empty.
        return rtnmsg;
    }

    /*
     *获取表的字段
     * */
    public Set<BeanField> getTableFields(String tableName) {
        // 检查下缓存是否存在
        if (CACHE_FIELD.containsKey(tableName)) {
            // Field sets are cached per table name for the life of the bean, so later calls skip
            // the column query.
            return CACHE_FIELD.get(tableName);
        }

        FMybatisTemplate fso = null;
        // 如果是全局关键字模型，取master上的表结构
        if (this.isWriteSlice()) {
            // Global models read the table structure through the "GlobalStorageOperation"
            // configuration rather than the slice-specific one.
            fso = (FMybatisTemplate) this.getStorageOperationConfig("GlobalStorageOperation");
        } else {
            fso = this.getStorageOperations(FMybatisTemplate.class);
        }

        // A TreeSet orders fields by BeanField's own ordering and drops entries it considers
        // equal.
        Set<BeanField> beanFields = new TreeSet<BeanField>();
        // Column ids follow the query's result order, starting at 0.
        List<Map<String, Object>> list_cols = fso.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName", tableName);
        int i = 0;
        for (Map<String, Object> col : list_cols) {
            BeanField bf = new BeanField();
            bf.setColID(i++);
            bf.setColName(MapUtils.getString(col, "column_name"));
            bf.setColType(batchInsService.convertToColType(fso.getDBType(), MapUtils.getString(col, "data_type")));

            beanFields.add(bf);
        }

        CACHE_FIELD.put(tableName, beanFields);
        return beanFields;
    }

    private String getMetadata(String mastertable) {
        // todo
        return null;
    }

    /**
     * 更新最新的同步日期
     */
    private synchronized void uptThisDate(String tablename, long thisdate) {

        // 按单据号同步时不更新同步日期
        if (!StringUtils.isEmpty(billid)) {
            // Syncs run for a single bill id leave the stored date untouched, so they do not move
            // the window for regular runs.
            return;
        }

        FStorageOperations fso = getStorageOperations();

        // The record is keyed by enterprise id and table name, matching the lookup in
        // getLastSyncdate.
        Criteria criteria = Criteria.where("ent_id").is(loc_entid).and("tablename").is(tablename);
        Query query = new Query(criteria);
        Map<String, Object> querydata = fso.selectOne(query, "lastsyncdate");

        // An existing record is updated in place; otherwise a new record is inserted holding
        // ent_id, tablename and the value.
        if (querydata != null) {
            Update upt = new Update();
            upt.set("lastsyncdate", thisdate);
            fso.update(query, upt, "lastsyncdate");
        } else {
            querydata = new HashMap<>();
            querydata.put("ent_id", loc_entid);
            querydata.put("tablename", tablename);
            querydata.put("lastsyncdate", thisdate);
            fso.insert(querydata, "lastsyncdate");
        }
    }

    public long getLoc_entid() {
        return loc_entid;
    }

    /**
     * Used in every query here and stamped onto every written row, so changing it moves the sync
     * to another enterprise's data.
     */
    public void setLoc_entid(long loc_entid) {
        this.loc_entid = loc_entid;
    }

    public String getMastertable() {
        return mastertable;
    }

    /**
     * Used both as the remote table to fetch and as the key of the stored last-sync record.
     */
    public void setMastertable(String mastertable) {
        this.mastertable = mastertable;
    }

    public String getMastertable_tmddcolname() {
        return mastertable_tmddcolname;
    }

    public void setMastertable_tmddcolname(String mastertable_tmddcolname) {
        this.mastertable_tmddcolname = mastertable_tmddcolname;
    }

    public String getMetadataColName() {
        return metadataColName;
    }

    public void setMetadataColName(String metadataColName) {
        this.metadataColName = metadataColName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRestClientObj() {
        return RestClientObj;
    }

    public void setRestClientObj(String restClientObj) {
        RestClientObj = restClientObj;
    }

    public String getSubtables() {
        return subtables;
    }

    /**
     * Comma-separated detail table names, cleared by master key before new details arrive.
     */
    public void setSubtables(String subtables) {
        this.subtables = subtables;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * syncmodel always sets this true, so doSync is only blocked by it when the bean is driven
     * through setters.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getBillid() {
        return billid;
    }

    /**
     * A non-empty value switches fetching to that bill from time 0 and stops sync-date updates.
     */
    public void setBillid(String billid) {
        this.billid = billid;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * Subtracted from the database clock to form the upper bound of each fetch window.
     */
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getSubPagesize() {
        return subPagesize;
    }

    /**
     * getEventList raises this field to pagesize + 1 whenever it is not larger than pagesize.
     */
    public void setSubPagesize(int subPagesize) {
        this.subPagesize = subPagesize;
    }
}
