/*
 * Pulls model data from a remote REST endpoint page by page and writes it into a local database,
 * keeping a per-enterprise watermark so each run fetches only rows changed since the last one. The
 * sync parameters for a call are stored in a thread-local by doSync, and most helpers read them
 * from there, so those helpers work only inside a doSync call. For each page and slice,
 * master-table rows are replaced by key, child-table rows for those keys are deleted and then
 * batch-inserted again, all inside one transaction unless the database is SQLite. On success the
 * watermark moves to the fetch's upper time bound; on failure it moves to just before the newest
 * master-row time that was committed.
 */
package com.calnotor.omp.event.model.sync;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.trans.TransactionManager;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.parser.QueryExtractor;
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
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.StringUtils;

public class SyncModelDataServiceImpl extends BasicComponent {

	public static SyncModelDataServiceImpl getInstance() {
		return (SyncModelDataServiceImpl) SpringBeanFactory.getContext().getBean(SyncModelDataServiceImpl.class);
	}

	private BatchInsService batchInsService;

	/**
	 * Column lists per table name, filled once by getTableFields and kept for the life of the
	 * instance.
	 */
	private ConcurrentHashMap<String, Set<BeanField>> CACHE_FIELD;
	/**
	 * Holds the current thread's parameters so concurrent syncs on different threads don't share
	 * them.
	 */
	private ThreadLocal<SyncPara> SYNC_PARA;
	/**
	 * Shared across threads; checked by the XXL and async entry points to skip a call while
	 * another run is in progress, and reset in their finally blocks.
	 */
	private boolean isRunning;

	/**
	 * Slice marker meaning "no slicing": rows are not filtered and the current slice is not
	 * switched.
	 */
	public final String NOT_EFFECT = "N/A";
	public SyncModelDataServiceImpl() {
		isRunning = false;
		batchInsService = new BatchInsService();
		CACHE_FIELD = new ConcurrentHashMap<>();
		SYNC_PARA = new ThreadLocal<SyncPara>();
	}

	private FMybatisTemplate getModelDataSource() {
		return (FMybatisTemplate) getStorageOperations(getSyncPara().getSyncdb(), FMybatisTemplate.class);
	}

	private QueryExtractor.DBTYPE getModelDBType() {
		return getModelDataSource().getDBType();
	}

	/**
	 * Transactions are opened for every database type except SQLite.
	 */
	private boolean enableTransaction() {
		return getModelDataSource().getDBType() != QueryExtractor.DBTYPE.SQLITE;
	}

	/**
	 * Turns each "{}" into a numbered placeholder in order, e.g. "rows {} in {} ms" becomes "rows
	 * {0} in {1} ms", for the non-XXL logger.
	 */
	private String formatConvert(String srcStr) {
		int i = 0;
		while (srcStr.contains("{}")) {
			srcStr = srcStr.replaceFirst("\\{\\}", "{" + String.valueOf(i++) + "}");
		}
		return srcStr;
	}

	/**
	 * Sends log lines to the XXL job log when the parameters say the run came from XXL, otherwise
	 * to the service debug log.
	 */
	private void synclog(String logmsg, Object... args) {
		if (getSyncPara().isXXL()) {
			XxlJobLogger.log(logmsg, args);
		} else {
			ServiceLogs.debuglog("info", formatConvert(logmsg), 0, args);
		}
	}

	private void putSyncPara(SyncPara syncPara) {
		if (this.SYNC_PARA == null) {
			this.SYNC_PARA = new ThreadLocal<SyncPara>();
		}
		// The parameters are completed from the stored configuration before they are stored for
		// this thread.
		this.SYNC_PARA.set(loadSyncPara(syncPara));
	}

	private SyncPara getSyncPara() {
		if (this.SYNC_PARA == null) {
			return null;
		}
		return this.SYNC_PARA.get();
	}

	/**
	 * Uses the database clock, not the JVM clock, and subtracts the configured seconds, e.g. a
	 * database time of 1000 with seconds = 60 gives 940 as the fetch's upper bound.
	 */
	public long getCurrentTimeStamp(SyncPara syncPara) {
		Map<String, Object> map = getModelDataSource().getSqlSessionTemplate().selectOne("mybatis.sql.select",
				SyncSQLStatement.getUnixTimestamp(this.getModelDBType()));
		return MapUtils.getLongValue(map, "utctime") - syncPara.getSeconds();
	}

	/*
	 * 如果syncpara中没有tablename字段，则尝试从数据库中读取
	 */
	public SyncPara loadSyncPara(SyncPara syncPara) {
		// A given master table means the parameters are already complete; with no sync key there
		// is nothing to look up. In both cases the input is returned unchanged.
		if (!StringUtils.isEmpty(syncPara.getMaster_table())) {
			return syncPara;
		}
		if (StringUtils.isEmpty(syncPara.getSynckey())) {
			return syncPara;
		}
		SyncPara syncPara1 = loadSyncPara(syncPara.getEnt_id(), syncPara.getSynckey(), syncPara.getSyncdb());
		// When no stored row is found, or the lookup failed, the caller's parameters are used as
		// they are.
		if (syncPara1 == null) {
			return syncPara;
		}

		// Values sent by the caller override the stored ones; each result is passed through
		// environment-value resolution.
		syncPara1.setCorp(Utils.getEnvValue(DataUtils.nvl(syncPara.getCorp(), syncPara1.getCorp())));
		syncPara1.setStore(Utils.getEnvValue(DataUtils.nvl(syncPara.getStore(), syncPara1.getStore())));
		syncPara1.setChannel(Utils.getEnvValue(DataUtils.nvl(syncPara.getChannel(), syncPara1.getChannel())));
		syncPara1.setRemote_url(
				Utils.getEnvValue(Utils.getEnvValue(DataUtils.nvl(syncPara.getRemote_url(), syncPara1.getRemote_url()))));
		return syncPara1;
	}

	/**
	 * Looks up stored parameters by enterprise id and sync key, using the "StorageOperation" store
	 * when no sync database is named; any error is printed and turned into null.
	 */
	public SyncPara loadSyncPara(long ent_id, String syncKey, String syncdb) {
		try {
			Query query = new Query(Criteria.where("ent_id").is(ent_id).and("synckey").is(syncKey));
			return ((FMybatisTemplate) this
					.getStorageOperations(DataUtils.nvl(syncdb, "StorageOperation"), FMybatisTemplate.class))
							.selectOne(query, SyncPara.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private boolean isReadSlice() {
		return "read".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.slice.enable"));
	}

	private boolean isWriteSlice() {
		return "true".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.slice.enable"));
	}

	/**
	 * Returns rows with no slice plus rows of the given slice. Matching rows are also removed from
	 * the input list, so a later slice pass will not see them. Example: input slices ["", "A",
	 * "B"] with slice "A" returns ["", "A"] and leaves ["", "B"] in the input.
	 */
	public List<Map<String, Object>> filterSliceData(List<Map<String, Object>> list, String slice) {
		if (NOT_EFFECT.equalsIgnoreCase(slice)) {
			return list;
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < list.size(); i++) {
			String rowSlice = MapUtils.getString(list.get(i), "slice", "");
			if(StringUtils.isEmpty(rowSlice)) {
				result.add(list.get(i));
			}else if(rowSlice.equalsIgnoreCase(slice)) {
				result.add(list.get(i));
				// Stepping i back after removing keeps the next row from being skipped.
				list.remove(i--);
			}
		}
		return result;
	}

	/**
	 * First sub-page of a page, with no key filter.
	 */
	public JSONObject getEventList(long tmdd, long maxtmdd, int pageno) throws Exception {
		return getEventList(tmdd, maxtmdd, pageno, 1, null);
	}

	public JSONObject getEventList(long tmdd, long maxtmdd, int pageno, int subPageNo, List<String> evts)
			throws Exception {

		JSONObject postparam = new JSONObject();
		// With a bill id the lower time bound is 0, so that bill is fetched from the beginning
		// rather than from the watermark.
		if (!StringUtils.isEmpty(getSyncPara().getBillid())) {
			postparam.put("billid", getSyncPara().getBillid());
			postparam.put("tmdd", 0);
			postparam.put("maxtmdd", maxtmdd);
		} else {
			postparam.put("tmdd", tmdd);
			postparam.put("maxtmdd", maxtmdd);
		}
		// Forces the sub-page size above the page size and saves it in the thread's parameters,
		// e.g. page size 100 with sub-page size 50 becomes 101.
		if (getSyncPara().getSub_pagesize() <= getSyncPara().getPage_size()) {
			getSyncPara().setSub_pagesize(getSyncPara().getPage_size() + 1);
		}

		postparam.put("mastertable", getSyncPara().getMaster_table());
		postparam.put("store", getSyncPara().getStore());
		postparam.put("channel", getSyncPara().getChannel());
		postparam.put("corp", getSyncPara().getCorp());
		postparam.put("page_no", pageno);
		postparam.put("page_size", getSyncPara().getPage_size());
		postparam.put("sub_pageno", subPageNo);
		postparam.put("sub_pagesize", getSyncPara().getSub_pagesize());
		postparam.put("days", getSyncPara().getDays());

		// Keys from the previous sub-page are sent comma-joined so the server can continue the
		// same records.
		if (evts != null && evts.size() > 0) {
			postparam.put("evt_list", String.join(",", evts));
		}

		// The REST client is the Spring bean named by the parameters.
		RestClientUtils restclient = (RestClientUtils) SpringBeanFactory.getBean(getSyncPara().getRestUtils(),
				RestClientUtils.class);
		ServiceResponse retdata = null;
		try {
			this.synclog("检索模型：" + postparam.toString());
			retdata = restclient.sendRequest(null, getSyncPara().getRemote_url(), postparam.toString(), "MODEL:");
		} catch (Exception e) {
			// Failures are logged and rethrown, so the caller's transaction rollback and watermark
			// handling still run.
			this.synclog("检索异常：" + e.getMessage());
			throw e;
		}
		return (JSONObject) retdata.getData();

	}

	/**
	 * The watermark row is keyed by enterprise id and the sync key, falling back to the master
	 * table name; with no row the result is 0, which makes the first run fetch from the start.
	 */
	public long getLastSyncdate(SyncPara syncPara) {
		FStorageOperations fso = this.getStorageOperations(syncPara.getSyncdb());
		Criteria criteria = Criteria.where("ent_id").is(syncPara.getEnt_id()).and("tablename")
				.is(DataUtils.nvl(syncPara.getSynckey(), syncPara.getMaster_table()));

		Query query = new Query(criteria);
		Map<String, Object> querydata = fso.selectOne(query, "lastsyncdate");
		return MapUtils.getLongValue(querydata, "lastsyncdate", 0);
	}

	/**
	 * The metadata JSON maps each table name to its key column; the result wraps that column name
	 * under "tablekey".
	 */
	public JSONObject getTableMetadata(String tablename, String metadata) {
		JSONObject jsonmeta = JSONObject.parseObject(metadata);
		JSONObject rtn = new JSONObject();
		rtn.put("tablekey", jsonmeta.get(tablename));
		return rtn;
	}

	/**
	 * The sub-table setting is a comma-separated list; empty entries such as in "a,,b" are
	 * skipped.
	 */
	public void delsubtabledata(String keyvalue, String metadata) {

		String[] subtabs = getSyncPara().getSub_table().split(",");
		for (int i = 0; i < subtabs.length; i++) {
			String subtable = subtabs[i];
			if (!StringUtils.isEmpty(subtable)) {
				deldata(subtable, metadata, keyvalue);
			}
		}
	}

	public void deldata(String tab, String metadata, String keyvalue) {

		JSONObject tableMetadata = getTableMetadata(tab, metadata);
		String tablekey = (String) tableMetadata.get("tablekey");
		FStorageOperations fso = this.getStorageOperations(getSyncPara().getSyncdb());

		Criteria criteria = Criteria.where("ent_id").is(getSyncPara().getEnt_id()).and(tablekey)
				.is(keyvalue);
		Query query = new Query(criteria);

		fso.delete(query, tab);
	}

	/**
	 * Returns the total number of rows deleted across all listed sub-tables.
	 */
	public int delSubTableDataBatch(List<String> keyvalues, String metadata) throws Exception {
		String[] subtabs = getSyncPara().getSub_table().split(",");
		int rows = 0;
		for (int i = 0; i < subtabs.length; i++) {
			String subtable = subtabs[i];
			if (!StringUtils.isEmpty(subtable)) {
				rows = rows + deldataBatch(subtable, metadata, keyvalues);
			}
		}
		return rows;
	}

	public int deldataBatch(String tab, String metadata, List<String> keyvalues) throws Exception {

		JSONObject tableMetadata = getTableMetadata(tab, metadata);
		String tablekey = DataUtils.getJsonData(tableMetadata, "tablekey", false, "");

		// A table with no key column in the metadata is skipped, so no filter-less delete is
		// issued.
		if (StringUtils.isEmpty(tablekey)) {
			return 0;
		}

		FStorageOperations fso = this.getStorageOperations(getSyncPara().getSyncdb());
		Criteria criteria = Criteria.where("ent_id").is(getSyncPara().getEnt_id()).and(tablekey)
				.in(keyvalues);
		Query query = new Query(criteria);
		return fso.delete(query, tab);
	}

	/**
	 * Reads the "slice" list from the metadata. With no slices and write slicing disabled, the
	 * single marker makes doSync run one pass without switching slice; with write slicing enabled
	 * and no slices the list stays empty and no pass runs.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getMetaSlice(String metadata) {
		List<String> result = new ArrayList<String>();
		JSONObject jsonmeta = JSONObject.parseObject(metadata);
		if(jsonmeta.containsKey("slice")) {
			result.addAll((List<String>) jsonmeta.get("slice"));
		}
		if(result.size() <= 0 && !isWriteSlice()) {
			result.add(NOT_EFFECT);
		}
		return result;
	}

	/**
	 * More sub-pages exist only when "next_page" is "Y", in any case; a missing value counts as
	 * "N".
	 */
	private boolean hasNextPage(String metadata) throws Exception {
		JSONObject jsonmeta = JSONObject.parseObject(metadata);
		return DataUtils.getJsonData(jsonmeta, "next_page", false, "N").equalsIgnoreCase("Y");
	}

	// 把同步的数据更新到自己库
	public long doInsDb(String tab, Object data, String metadata, List<String> keyVals) {

		// 获取同步tab的表信息
		JSONObject tableMetadata = getTableMetadata(tab, metadata);
		// Writes one row and returns its change time when it is a master-table row that has the
		// time column, so doSync can track the newest committed time; every other case returns 0.
		JSONObject tabdata = (JSONObject) data;

		String tablekey = (String) tableMetadata.get("tablekey");
		String tmddColName = getSyncPara().getTmdd_col();
		String tablekeyvalue = null;
		// Without a key column the row can be neither replaced nor linked to child rows, so it is
		// logged and skipped, and no key is recorded.
		if (StringUtils.isEmpty(tablekey)) {
			this.synclog("NO TABLEKEY: {}", data);
			return 0;
		}
		tablekeyvalue = tabdata.getString(tablekey);

		// Drops the remote row-number column and stamps the local enterprise id before writing.
		tabdata.remove("rownum_");
		tabdata.put("ent_id", getSyncPara().getEnt_id());

		// The key list is shared with doSync, which uses it to delete child rows and to request
		// the next sub-page.
		keyVals.add(tablekeyvalue);

		FStorageOperations fso = getModelDataSource();

		Criteria criteria = Criteria.where("ent_id").is(getSyncPara().getEnt_id()).and(tablekey).is(tablekeyvalue);
		Query query = new Query(criteria);

		// Only master rows are deleted by key before inserting, so a re-sent master row replaces
		// the old one; child rows are cleared in bulk by doSync instead.
		if (tab.equalsIgnoreCase(getSyncPara().getMaster_table())) {
			fso.delete(query, tab);
		}
		fso.insert(tabdata, tab);

		if (tab.equalsIgnoreCase(getSyncPara().getMaster_table()) && tabdata.containsKey(tmddColName)) {
			return tabdata.getLongValue(tmddColName);
		}

		return 0;
	}

	/**
	 * A comma-separated sync key is split into one cloned parameter set per key, synced one after
	 * another on this thread.
	 */
	public ServiceResponse syncmodel(ServiceSession session, JSONObject jsonparam) throws Exception {
		checkPara(session, jsonparam);
		SyncPara syncPara = JSONObject.parseObject(jsonparam.toJSONString(), SyncPara.class);
		if(syncPara.getSynckey() != null && syncPara.getSynckey().contains(",")) {
			String[] keys = syncPara.getSynckey().split(",");
			List<SyncPara> syncParas = new ArrayList<SyncPara>();
			for(String key : keys) {
				SyncPara para = syncPara.clone();
				para.setSynckey(key);
				syncParas.add(para);
			}
			return ServiceResponse.buildSuccess(doSync(session, syncParas));
		}
		return ServiceResponse.buildSuccess(doSync(session, syncPara));
	}

	public ServiceResponse asyncmodel(ServiceSession session, JSONObject jsonparam) throws Exception {
		checkPara(session, jsonparam);
		SyncPara syncPara = JSONObject.parseObject(jsonparam.toJSONString(), SyncPara.class);
		List<SyncPara> syncParas = new ArrayList<SyncPara>();
		if(syncPara.getSynckey() != null && syncPara.getSynckey().contains(",")) {
			String[] keys = syncPara.getSynckey().split(",");
			for(String key : keys) {
				SyncPara para = syncPara.clone();
				para.setSynckey(key);
				syncParas.add(para);
			}
		}else {
			syncParas.add(syncPara);
		}
		// Called through the Spring bean so the @Async on doSyncByAsync can apply.
		return ServiceResponse.buildSuccess(getInstance().doSyncByAsync(session, syncParas));
	}

	public String doSyncByXXL(ServiceSession session, SyncPara syncPara) throws Exception {
		// Returns null without syncing when another guarded run is in progress.
		if (isRunning) {
			return null;
		}
		try {
			this.isRunning = true;
			return doSync(session, syncPara);
		} finally {
			this.isRunning = false;
		}
	}

	@Async
	public String doSyncByAsync(ServiceSession session, List<SyncPara> syncPara) throws Exception {
		// A concurrent request is logged and answered with "RUNNING" instead of being queued.
		if (isRunning) {
			this.synclog("正在执行中，忽略请求", "");
			return "RUNNING";
		}
		try {
			this.isRunning = true;
			return doSync(session, syncPara);
		} finally {
			this.isRunning = false;
		}
	}
	
	/**
	 * Runs each parameter set in order; the first failure stops the rest, and the per-set messages
	 * are not returned.
	 */
	public String doSync(ServiceSession session, List<SyncPara> syncParas) throws Exception {
		for(SyncPara para : syncParas) {
			this.doSync(session, para);
		}
		return "" ;
	}
	
	/**
	 * Called only after a sync that wrote master rows.
	 */
	@Async
	public void doCallBack(ServiceSession session, SyncPara syncPara) throws Exception {
		if( !StringUtils.isEmpty(syncPara.getCallback_url()) ) {
			// The callback setting is "url,times,params"; times defaults to 1 and params to "{}",
			// so "u,3" posts "{}" to u three times.
			String url = DataUtils.getStringPara(syncPara.getCallback_url(), ",", 0 );
			int times = Integer.valueOf(DataUtils.getStringPara(syncPara.getCallback_url(), ",", 1, "1" ));
			String para = DataUtils.getStringPara(syncPara.getCallback_url(), ",", 2, "{}" );
			for(int i = 0 ; i < times ; i++) {
				RestClientUtils.getRestUtils().sendRequest(session, url, para);
			}
		}
	}

	/**
	 * Main loop: pages are fetched by page number until an empty response, and each page is walked
	 * through its sub-pages while the metadata reports a next page. Each slice of each sub-page is
	 * written in its own transaction.
	 */
	@SuppressWarnings("unchecked")
	public String doSync(ServiceSession session, SyncPara syncPara) throws Exception {
		ServiceRestReflect.pushlocale(session);
		putSyncPara(syncPara);
		long first_time = System.currentTimeMillis();
		// Rows changed after this stored time and up to utctime are fetched; the same bounds are
		// used for every page of the run.
		long lastdate = getLastSyncdate(getSyncPara());
		long thisdate = 0;
		Map<String, Object> eventlist = null;
		int thiseventnum = 0;
		String metadata = null;
		long utctime = getCurrentTimeStamp(getSyncPara());
		long start_time = 0, group_time = 0;
		int pageno = 1;
		String rtnmsg = "没有数据需要同步";
		// The caller's slice is saved so it can be restored after each sub-page and in the finally
		// block.
		String currSlice = SliceBase.getCurrentSlice();
		try {
			while (true) {
				start_time = System.currentTimeMillis();
				group_time = System.currentTimeMillis();
				eventlist = getEventList(lastdate, utctime, pageno);
				synclog("检索完毕，开始同步：{} ms", System.currentTimeMillis() - start_time);
				start_time = System.currentTimeMillis();
				if (eventlist == null || eventlist.size() < 1) {
					break;
				}
				int subPageno = 1;
				List<String> keyVals = null;
				while(true) {
					// Metadata normally comes with the response under the configured column; it
					// supplies table keys, slices and the next-page flag.
					if (eventlist.containsKey(getSyncPara().getMetadata_col())) {
						metadata = eventlist.get(getSyncPara().getMetadata_col()).toString();
					} else {
						metadata = getMetadata(getSyncPara().getMaster_table());
					}
					for(String slice : this.getMetaSlice(metadata)) {
						if(!NOT_EFFECT.equalsIgnoreCase(slice)) {
							SliceBase.setCurrentSlice(slice);
						}
						TransactionStatus transStatus = null;
						if (enableTransaction()) {
							transStatus = TransactionManager.newTransaction();
						}
						try {
							long sliceDate = 0;
							List<Object> mtabledata = (List<Object>) eventlist.get(getSyncPara().getMaster_table());
							// Master rows are written before children, so the old children of
							// those keys are removed first and then replaced by the rows in this
							// response.
							if (mtabledata != null && mtabledata.size() > 0) {
								keyVals = new ArrayList<String>();
								thiseventnum += mtabledata.size();
								// 同步主表数据
								for (int i = 0; i < mtabledata.size(); i++) {
									JSONObject rowdata = (JSONObject) mtabledata.get(i);
									String thisKeyVal = null;
									// sliceDate ends as the newest master-row time in this slice,
									// or 0 when no row carried it.
									long rowdate = doInsDb(getSyncPara().getMaster_table(), rowdata, metadata, keyVals);
									if (rowdate > sliceDate) {
										sliceDate = rowdate;
									}
								}
								this.synclog("插入主表{}完成: {} 行, {} ms", getSyncPara().getMaster_table(),
										mtabledata.size(), System.currentTimeMillis() - start_time);
								synclog("本次同步KEY: {}", keyVals.toString());
								// Child rows are deleted only for keys actually written; keys of
								// skipped rows were never added.
								if (keyVals!= null && keyVals.size() > 0) {
									int detail_rows = delSubTableDataBatch(keyVals, metadata);
									synclog("删除子表完成: {} 行, {} ms", detail_rows, System.currentTimeMillis() - start_time);
								}
							}

							start_time = System.currentTimeMillis();

							// 同步副表数据
							for (Map.Entry<String, Object> entry : eventlist.entrySet()) {
								String tablename = entry.getKey();

								// The metadata entry is skipped before it reaches filterSliceData,
								// because its value is not a list of rows.
								if (tablename.equalsIgnoreCase(getSyncPara().getMetadata_col())) {
									continue;
								}
								// The master list is filtered as well before it is skipped, which
								// removes this slice's rows from it, so a later slice pass inserts
								// only the master rows still left.
								List<Map<String, Object>> tabledata = setLocalEntId(filterSliceData(((List<Map<String, Object>>) entry.getValue()), slice ));

								// 主表已经处理过了
								if (tablename.equalsIgnoreCase(getSyncPara().getMaster_table())) {
									continue;
								}

								// 副表中无数据
								if (tabledata == null || tabledata.size() <= 0) {
									continue;
								}
								// Children are inserted in batches of 500 using the cached column
								// list of the target table.
								Set<BeanField> fields = getTableFields(tablename);
								batchInsService.batchInsert(getModelDataSource(), fields, tabledata, tablename, 500);
								this.synclog("插入子表{}完成: {} 行, {} ms", tablename, tabledata.size(), System.currentTimeMillis() - start_time);
								start_time = System.currentTimeMillis();
							}
							// A pass with no dated master rows still records progress up to
							// utctime for failure recovery.
							if (thisdate == 0 && sliceDate == 0) {
								thisdate = utctime;
							}
							if (enableTransaction()) {
								TransactionManager.commit(transStatus);
							}
							// thisdate advances only after the commit, so it never covers rows
							// that were rolled back.
							if (sliceDate > thisdate) {
								thisdate = sliceDate;
							}
						} catch (Exception e) {
							// Rolls back only this slice's transaction; earlier slices and pages
							// stay committed, and rethrowing ends the run.
							if (enableTransaction()) {
								TransactionManager.rollback(transStatus);
							}
							throw e;
						}
					}
					SliceBase.setCurrentSlice(currSlice);
					// When more sub-pages exist, the next request carries the keys from the last
					// slice pass that wrote master rows.
					if (!hasNextPage(metadata)) {
						break;
					}else{
						subPageno++;
						eventlist = getEventList(lastdate, utctime, pageno, subPageno, keyVals);
						if (eventlist == null || eventlist.size() < 1) {
							break;
						}
						synclog("检索子分页{}完毕，开始同步：{} ms", subPageno,
								System.currentTimeMillis() - start_time);
						start_time = System.currentTimeMillis();
					}
				};
				rtnmsg = "已同步 " + String.valueOf(thiseventnum) + " 组数据";
				synclog("已同步 {} 组数据，本轮耗时： {} ms", String.valueOf(thiseventnum),
						System.currentTimeMillis() - group_time);
				pageno = pageno + 1;
			}

			synclog("本次执行完毕，累计同步 {} 组活动，累计耗时： {} ms", String.valueOf(thiseventnum),
					System.currentTimeMillis() - first_time);

			// A full success moves the watermark to the fetch's upper bound, even if no data came
			// back.
			uptThisDate(getSyncPara().getSyncTableKey(), utctime);

			if(thiseventnum > 0 ) getInstance().doCallBack(session, getSyncPara());

			return rtnmsg;
		} catch (Exception ex) {
			// On failure the watermark moves to one below the newest committed master time, so the
			// next run fetches that time again; without progress past lastdate it is left
			// unchanged.
			if (thisdate > lastdate) {
				uptThisDate(getSyncPara().getSyncTableKey(), thisdate - 1);
			}

			throw ex;
		} finally {
			// Restores the caller's slice whether the run succeeded or failed.
			SliceBase.setCurrentSlice(currSlice);
		}
	}

	/**
	 * Overwrites the enterprise id on every row in place with the local one, using a parallel
	 * stream, and returns the same list.
	 */
	public List<Map<String, Object>> setLocalEntId(List<Map<String, Object>> list) {
		long local_entid = getSyncPara().getEnt_id();
		list.parallelStream().forEach(map -> map.put("ent_id", local_entid));
		return list;
	}

	/**
	 * The first call for a table reads its columns from the database and caches them; later calls
	 * return the cache even if the table changes.
	 */
	public Set<BeanField> getTableFields(String tableName) {
		if (this.CACHE_FIELD.containsKey(tableName)) {
			return this.CACHE_FIELD.get(tableName);
		}
		FMybatisTemplate fso = null;
		// With write slicing enabled, columns are read from the global storage configuration
		// instead of the sync database.
		if(isWriteSlice()) {
			fso = (FMybatisTemplate) getStorageOperationConfig("GlobalStorageOperation");
		}else {
			fso = (FMybatisTemplate) getStorageOperations(getSyncPara().getSyncdb(), FMybatisTemplate.class);
		}
		Set<BeanField> beanFields = new TreeSet<BeanField>();
		List<Map<String, Object>> list_cols = fso.getSqlSessionTemplate().selectList("mybatis.sql.select",
				SyncSQLStatement.findFieldByTableName(getModelDBType(), tableName));
		// Column ids follow the order in which the query returned the columns, starting at 0.
		int i = 0;
		for (Map<String, Object> col : list_cols) {
			BeanField bf = new BeanField();
			bf.setColID(i++);
			bf.setColName(MapUtils.getString(col, "column_name"));
			bf.setColType(batchInsService.convertToColType(fso.getDBType(), MapUtils.getString(col, "data_type")));
			beanFields.add(bf);
		}
		this.CACHE_FIELD.put(tableName, beanFields);
		return beanFields;
	}

	private String getMetadata(String mastertable) {
		return null;
	}

	/**
	 * Synchronized so concurrent runs don't both find no row and both insert one.
	 */
	private synchronized void uptThisDate(String tablename, long thisdate) {

		// A bill-id run fetches one bill from time 0, so it never moves the shared watermark.
		if (!StringUtils.isEmpty(getSyncPara().getBillid())) {
			return;
		}
		Criteria criteria = Criteria.where("ent_id").is(getSyncPara().getEnt_id()).and("tablename")
				.is(tablename);
		Query query = new Query(criteria);

		Map<String, Object> querydata = getModelDataSource().selectOne(query, "lastsyncdate");
		// Updates the existing watermark row, or inserts the first one for this enterprise and
		// table.
		if (querydata != null) {
			Update upt = new Update();
			upt.set("lastsyncdate", thisdate);
			getModelDataSource().update(query, upt, "lastsyncdate");
		} else {
			querydata = new HashMap<String, Object>();
			querydata.put("ent_id", getSyncPara().getEnt_id());
			querydata.put("tablename", tablename);
			querydata.put("lastsyncdate", thisdate);
			getModelDataSource().insert(querydata, "lastsyncdate");
		}
	}
}
