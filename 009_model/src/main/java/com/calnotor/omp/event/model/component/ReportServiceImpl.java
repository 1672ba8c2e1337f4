/*
 * Builds three promotion report tables for each enterprise id: a daily one, a "today" one and a
 * full one. Each run follows the same order: delete old rows, insert fresh rows from SQL, fill in
 * goods (and for "today", category) attributes fetched from the remote "mdm" services, then parse
 * each row's popmemo text into promotion description columns. Public entry points split a
 * comma-separated ent_id list, store each id in the session and run a per-id method. The daily and
 * full runs read a per-table tmdd value first and then record a new one through getTmdd/setTmdd,
 * so later runs can work from it. The instance fields isXTS, exec_size and the column cache are
 * shared by every call on this bean.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.model.entity.DayPromotionReportBean;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.PromotionReportBean;
import com.calnotor.omp.event.model.intf.ModelReportService;
import com.xxl.job.core.log.XxlJobLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.RowBounds;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Registered under the same name that getInstance looks up; as a Spring singleton its fields are
 * shared by all callers and threads.
 */
@Component("omp.event.model.report")
public class ReportServiceImpl extends BasicComponentService<EvtMainBean> implements ModelReportService {
	
	/**
	 * Set to true by every log call and by any per-id run whose parameters contain "XTS"; nothing
	 * here sets it back to false.
	 */
	boolean isXTS = false;
	/**
	 * 默认分页数
	 */
	int pagesize=2000;
	
	int ent_id=0;
	/**
	 * Rows per MyBatis call in the "today" batching; for example 1200 rows go out as 500, 500 and
	 * 200.
	 */
	int exec_size = 500;
	
	/**
	 * Used only by getTableFields to map a database type name to a column type.
	 */
	private BatchInsService  batchInsService = new BatchInsService();
    /**
     * Column metadata per table name, filled on the first getTableFields call for that table and
     * never evicted.
     */
    private ConcurrentHashMap<String,Set<BeanField>> CACHE_FIELD = new ConcurrentHashMap<String,Set<BeanField>>();
    
	/**
	 * Passes a null type, so the message goes both to standard output and to the component logger.
	 */
	private void log(String msg) {
		log(msg,null);
	}
	
	/**
	 * Any non-empty type prints to standard output only and skips the logger; the render methods
	 * pass "whatever" for their final summary line.
	 */
	private void log(String msg,String type) {
		// Because the flag is set here before the test below, every call prints to standard
		// output.
		isXTS = true;// true为打印日志模式
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		DateFormat sdf = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss");
		String sdate = sdf.format(new Date());
		if (isXTS) {
			System.out.println(sdate + "--------------------xts out---------------" + msg);
		}
		if (!StringUtils.isEmpty(type)) {
			return;
		}
		getLogger().info(sdate + "--------------------xts info---------------" + msg);
	}
	
	public static ReportServiceImpl getInstance() {
        return SpringBeanFactory.getBean("omp.event.model.report",
                ReportServiceImpl.class);
    }
	
	/**
	 * Stores the tmdd mark for one enterprise and table as an upsert; the value written is chosen
	 * by the SQL statements, since only ent_id and tablename are passed.
	 */
	public void setTmdd(long ent_id,String tablename) throws Exception {
		JSONObject json = new JSONObject();
		json.put("ent_id",ent_id);
		json.put("tablename",tablename);
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		// update returns the number of rows changed; zero means no row exists yet for this ent_id
		// and table pair, so a row is inserted instead.
		int count = storage.getSqlSessionTemplate().update("mybatis.report.uptTmdd", json);
		if(count<=0) {
			storage.getSqlSessionTemplate().update("mybatis.report.insertTmdd", json);
		}
	}
	
	/**
	 * Reads the stored tmdd mark for one enterprise and table, returning 0 when there is no row or
	 * the column is empty.
	 */
	public long getTmdd(long ent_id,String tablename) throws Exception {
		JSONObject json = new JSONObject();
		json.put("ent_id",ent_id);
		json.put("tablename",tablename);
		long tmdd = 0l;
		// 存储库中查询
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		@SuppressWarnings("unchecked")
		Map<String, Object> manapara = (Map<String, Object>) storage.getSqlSessionTemplate()
				.selectOne("mybatis.report.select_tmdd", json);
		if(manapara!=null && !StringUtils.isEmpty(manapara.get("tmdd"))) {
			// The value is parsed from its text form, so a non-numeric stored value throws
			// NumberFormatException.
			tmdd = tranLong(manapara.get("tmdd"));
		}
		return tmdd;
	}
	/**
	 * Checks run in this order: null session, null parameter, missing "execute" key; each returns
	 * a failure response instead of throwing. Spring's StringUtils.isEmpty(Object) is true only
	 * for null or "", so an empty JSONObject passes.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public ServiceResponse genDaypromotionreport(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session" });
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
		}
		
		//统一容错，如果输入不是jsonobject,统一抛错
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("50005", "{0}  is not  JSONObject ", new Object[] {"param in" });
		}
		
		if (!jsonparam.containsKey("execute")) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "execute"});
		}
		// A list such as "101,102" runs the daily build twice, with the session set to 101 and
		// then 102; the session keeps the last id afterwards. A non-numeric id throws and stops
		// the ids that follow.
		if(jsonparam.containsKey("ent_id")) {
			// One copy is reused for every id; only its ent_id is overwritten on each pass, so the
			// other keys are the caller's.
			JSONObject json = (JSONObject) jsonparam.clone();
			json.remove("ent_id");
			for(int i=0 ; i<jsonparam.getString("ent_id").split(",").length;i++) {
				json.put("ent_id",jsonparam.getString("ent_id").split(",")[i]);
				session.setEnt_id(Long.parseLong(json.getString("ent_id")));
				genDaypromotionreport_byentid(session, json);
			}
		}else {
			// Without ent_id the session's id is written into the caller's own parameter object.
			jsonparam.put("ent_id",session.getEnt_id());
			genDaypromotionreport_byentid(session, jsonparam);
		}
		// Success carries no data and does not reflect the per-id results; exceptions from any id
		// propagate instead.
		return ServiceResponse.buildSuccess("");
	}
	
	/**
	 * Runs the daily pipeline for the session's enterprise. The tmdd mark is read, then a new mark
	 * is stored, and the old value is copied into the parameters that every later step receives.
	 */
	public ServiceResponse genDaypromotionreport_byentid(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam.containsKey("XTS")) {
			isXTS = true;
		}
		long starttime = System.currentTimeMillis();

		// 记录日志，初始化日志信息
		long id = UniqueID.getUniqueID();
		// The start record and the end record below share this id, flagged "N" at the start and
		// "Y" once every step has finished.
		updateLogFlag(id, "N", "start init data");

		// 获取数据库中记录的最后时间
		long tmdd = 0L;
		// With execute "init" tmdd stays 0; any other value uses the stored mark for
		// "daypromotionreport".
		if(!getParamWithCheck(jsonparam, "execute", false, "").equals("init")) {
			tmdd = getTmdd(session.getEnt_id(),"daypromotionreport");
		}
		// This must come after getTmdd; called first, the read would return the mark just written.
		setTmdd(session.getEnt_id(),"daypromotionreport");
		// A copy is used so the caller's parameters do not get the tmdd key.
		JSONObject json = (JSONObject)jsonparam.clone();
		json.put("tmdd", tmdd);
		// Order matters: rows are deleted, reinserted, enriched with goods data and then given
		// promotion descriptions; each later step works on rows the earlier ones produced.
		dodeletedaytemp(session, json);
		// 获取活动中的所有数据
		gendayDatas(session, json);
		// 渲染活动基础数据商品信息
		long result = renderdayReport(session, json);
		// 处理不齐数据
		freshDayData(session, json);

		// Elapsed milliseconds; the minute figures use integer division, so 95000 ms shows as 1
		// min here and as 95 s in the job log.
		long endtime = System.currentTimeMillis() - starttime;
		// 记录日志，初始化成功信息
		updateLogFlag(id, "Y", "init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
		log("init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
		XxlJobLogger.log("init data success with " + result + " items in " + endtime / 1000 + " s,by ent_id:" + String.valueOf(session.getEnt_id()));

		return ServiceResponse.buildSuccess("init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
	}

	/**
	 * Inserts the daily rows with one statement, using ent_id, tmdd and the other request keys
	 * carried in json.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void gendayDatas(ServiceSession session, JSONObject json) {
		XxlJobLogger.log("insert into data ,start times:" + String.valueOf(System.currentTimeMillis()));
		System.out.println(" genDatas single products report ");
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		storage.getSqlSessionTemplate().update("mybatis.report.init_daypromotion_report", json);

	}

	/**
	 * Reads daily rows that have popmemo text and copies its fdmode, popzkfd and fdresult values
	 * into their own columns. Text such as "fdmode:1,popzkfd:0.8,fdresult:null" yields fdmode "1",
	 * popzkfd 0.8 and an empty fdresult.
	 */
	public void freshDayData(ServiceSession session, JSONObject jsonparam) throws Exception {

		
		XxlJobLogger.log("fresh data ,start times:" + String.valueOf(System.currentTimeMillis()));
		
		JSONObject param = new JSONObject();
		param.put("ent_id", session.getEnt_id());
		param.put("tmdd", jsonparam.get("tmdd"));
		// free popmemo
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		// Filtered by ent_id and the tmdd carried from the run.
		List<Map<String, Object>> event_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_daypopmemo", param);
		if (event_list != null && event_list.size() > 0) {
			for (int i = 0; i < event_list.size(); i++) {
				String fdmode = "";
				double popzkfd = 0.0;
				String fdresult = "";
				Map<String, Object> row = event_list.get(i);
				if (!StringUtils.isEmpty(row.get("popmemo"))) {
					String popmemo = row.get("popmemo").toString();
					String[] popmemo_arr = popmemo.split(",");
					// Each comma-separated part is split on ':'; the first part without a colon
					// stops parsing for the rest of that text.
					for (String col : popmemo_arr) {
						String[] cols = col.split("[:]");
						if (cols.length < 2)
							break;
						if (cols[0].equals("fdmode")) {
							fdmode = cols[1];
						} else if (cols[0].equals("popzkfd")) {
							// A popzkfd that is not a number throws NumberFormatException and ends
							// the whole refresh.
							popzkfd = Double.parseDouble(cols[1]);
						} else if (cols[0].equals("fdresult")) {
							fdresult = cols[1];
							// The literal text "null" counts as no result.
							if (fdresult.equals("null"))
								fdresult = "";
						}
					}
					// Rows without an fdmode are left unchanged.
					if (!fdmode.equals("")) {
						param.put("popmemo", popmemo);
						param.put("fdmode", fdmode);
						param.put("popzkfd", popzkfd);
						// param is reused for every row, so fdresult is removed when empty;
						// otherwise the previous row's value would be sent again.
						if (!fdresult.equals(""))
							param.put("fdresult", fdresult);
						else
							param.remove("fdresult");
						storage.getSqlSessionTemplate().update("mybatis.report.update_daypromotionreport_popmemo",
								param);
					}
				}
			}
			// Runs once after the loop, only when at least one row was selected, and gets param
			// still holding the last processed row's popmemo values.
			storage.getSqlSessionTemplate().update("mybatis.report.update_promotionreport_disprice_yesterday", param);
		}
	}
	/**
	 * 清理数据
	 * 
	 * @param json
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void dodeletedaytemp(ServiceSession session, JSONObject json) {
		XxlJobLogger.log("delete data ,start times:" + String.valueOf(System.currentTimeMillis()));
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		storage.getSqlSessionTemplate().delete("mybatis.report.delete_daypromotionreport", json);
		log("delete promotion report data");
	}
	
	/**
	 * Counts the distinct corp_id, mktid and itemcode rows that still need goods data, pages
	 * through them 1500 at a time, and for each company-store pair asks "mdm.goods.searchbyall"
	 * for all its item codes. All returned goods are held in one array and written back in a
	 * single call to renderDayArrayData; the return value is the number of report rows updated.
	 */
	private long renderdayReport(ServiceSession session, JSONObject jsonparam) throws Exception {

		XxlJobLogger.log("render data , start times:" + String.valueOf(System.currentTimeMillis()));
		
		int pageno = 1;
		long rendercount = 0;
		int pagesize = 1500;
		JSONArray srcgoods = new JSONArray();
		JSONObject param = new JSONObject();
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		ServiceResponse response = null;
    	param.put("fields","distinct corp_id,mktid,itemcode");
		param.put("ent_id", jsonparam.get("ent_id"));
		param.put("tmdd", jsonparam.get("tmdd"));
		// The count only decides whether paging starts; the loop itself ends at the first empty
		// page.
		long totalsize = getTotalNumber(storage,"mybatis.report.select_berenderdaydata", param);
		if(totalsize>0) {
			while (true) {
				// 分页
				RowBounds rowBound = new RowBounds((pageno - 1) * pagesize, pagesize);

				List<Map<String, Object>> event_list = storage.getSqlSessionTemplate()
						.selectList("mybatis.report.select_berenderdaydata", param, rowBound);
				if (event_list == null || event_list.size() <= 0)// 查询单体商品信息基础信息
					break;

				// Total pages here use integer division, so 3200 rows log as 2 pages though 3 are
				// read.
				log("initing >>:  update saleprice ->  pagesize: " + pagesize + "    totalresults: " + totalsize
						+ " and totalpage: " + totalsize / pagesize + " and current page " + pageno);

				JSONObject searchgoods = new JSONObject();
				JSONObject temp_searchgoods = new JSONObject();
				for (int i = 0; i < event_list.size(); i++) {
					Map<String, Object> row = event_list.get(i);
					String barcode = row.get("itemcode").toString();
					String org_code = row.get("mktid").toString();
					String jygs = row.get("corp_id").toString();
					// Item codes are grouped under a "corp-store" key; for example rows (C1,M1,A),
					// (C1,M1,B) and (C1,M2,C) give C1-M1 = "A,B" and C1-M2 = "C".
					if (temp_searchgoods.containsKey(jygs + "-" + org_code)) {
						// 商品编码刷选出重
						temp_searchgoods.put(jygs + "-" + org_code,
								temp_searchgoods.getString(jygs + "-" + org_code) + "," + barcode);
					} else {
						temp_searchgoods.put(jygs + "-" + org_code, barcode);
					}
				}
				for (String col : temp_searchgoods.keySet()) {
					// The key is split on '-', so only the text before the first '-' and the text
					// after it are used as company and store.
					searchgoods.put("jygs", col.split("-")[0]);
					searchgoods.put("org_code", col.split("-")[1]);
					searchgoods.put("item_code", temp_searchgoods.get(col));
					// One request per company-store pair with a page size of 9999, and no paging
					// of the reply.
					searchgoods.put("page_size", 9999);
					response = RestClientUtils.getRestUtils().sendRequest(session, "mdm.goods.searchbyall",
							searchgoods.toJSONString());
					JSONObject rtn = (JSONObject) response.getData();
					JSONArray items = rtn.getJSONArray("item_business");
					// A pair with no item_business goods is skipped and adds nothing to the array.
					if (items == null || items.size() == 0) {
						continue;
					}
					srcgoods.addAll(items);
				}
				pageno++;
			}
		}

		// 渲染数据
		if (srcgoods != null && srcgoods.size() > 0) {
			JSONObject jsonrender = new JSONObject();
			jsonrender.put("type", "good");
			jsonrender.put("data", srcgoods);
			long uptcount = renderDayArrayData(session, jsonrender);
			rendercount += uptcount;
			srcgoods.clear();
		}

		log("-------------------- reder report finished,totcount:" + String.valueOf(rendercount), "whatever");
		return rendercount;
	}
	/**
	 * 将拉取的单品信息数据渲染到报表数据中
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private long renderDayArrayData(ServiceSession session, JSONObject jsonparam) throws Exception {

		long totuptcount = 0;

		String type = getParamWithCheck(jsonparam, "type", false, "good");
		if (type.equals("good")) {

			FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
			Criteria criteria = new Criteria();
			Query query = null;
			JSONArray items = jsonparam.getJSONArray("data");
			for (int i = 0; i < items.size(); i++) {
				JSONObject row = items.getJSONObject(i);
				// A goods row without org_code is skipped entirely.
				if (!row.containsKey("org_code")) {
					//不包含org_code信息的行跳过
					continue;
				}
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("corp_id").is(row.getString("jygs"))
						.and("barcode").is(row.getString("barcode"))
						.and("itemname").is("");
				if (row.containsKey("org_code"))
					criteria.and("mktid").is(row.getString("org_code"));
				query = new Query(criteria);
				Update upt = new Update();
				upt.set("itemname", row.get("item_name"));
				upt.set("catcode", row.get("cat_code"));
				upt.set("brand", row.get("brand_code"));
				upt.set("supid", row.get("vendor_id"));
				upt.set("mfid", row.get("gz_code"));

				upt.set("catcode_name", row.get("cat_name"));
				upt.set("brand_name", row.get("brand_name"));
				upt.set("supid_name", row.get("vendor_name"));
				upt.set("mfid_name", row.get("gz_name"));

				// An empty or missing price is stored as 0.0.
				upt.set("purchase_price",
						StringUtils.isEmpty(row.get("purchase_price")) ? 0.0 : row.getDoubleValue("purchase_price"));
				upt.set("unit", row.get("unit"));
				upt.set("spec", row.get("spec"));
				upt.set("saleprice",
						StringUtils.isEmpty(row.get("sale_price")) ? 0.0 : row.getDoubleValue("sale_price"));

				// content and origin are set only when present, so an existing value is kept when
				// the goods row lacks one.
				if (!StringUtils.isEmpty(row.get("content"))) {
					upt.set("content", row.get("content"));
				}
				if (!StringUtils.isEmpty(row.get("origin"))) {
					upt.set("origin", row.get("origin"));
				}
				int uptcount = storage.update(query, upt, DayPromotionReportBean.class);
				totuptcount += uptcount;
				// The item code attempt runs only when the barcode match changed nothing.
				if (uptcount <= 0) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("corp_id").is(row.getString("jygs"))
							.and("itemcode").is(row.getString("item_code")).and("itemname").is("");
					if (row.containsKey("org_code"))
						criteria.and("mktid").is(row.getString("org_code"));
					query = new Query(criteria);
					uptcount = storage.update(query, upt, DayPromotionReportBean.class);
					totuptcount += uptcount;
				}
			}
		}
		return totuptcount;
	}
	/**
	 * Splits ent_id like the daily entry point, but does no session, parameter or "execute" checks
	 * and runs no tmdd logic.
	 */
	@Override
	public ServiceResponse genTodaypromotion(ServiceSession session, JSONObject jsonparam) throws Exception {

		if(jsonparam.containsKey("ent_id")) {
			JSONObject json = (JSONObject) jsonparam.clone();
			json.remove("ent_id");
			for(int i=0 ; i<jsonparam.getString("ent_id").split(",").length;i++) {
				json.put("ent_id",jsonparam.getString("ent_id").split(",")[i]);
				session.setEnt_id(Long.parseLong(json.getString("ent_id")));
				genTodaypromotion_byentid(session, json);
			}
		}else {
			jsonparam.put("ent_id",session.getEnt_id());
			genTodaypromotion_byentid(session, jsonparam);
		}
		return ServiceResponse.buildSuccess("");
	}

	/**
	 * Runs the "today" pipeline: delete, insert, render goods and categories, then refresh
	 * promotion descriptions. Every step gets the caller's parameter object itself, not a copy.
	 */
	public ServiceResponse genTodaypromotion_byentid(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam.containsKey("XTS")) {
			isXTS = true;
		}
		long starttime = System.currentTimeMillis();

		// 记录日志，初始化日志信息
		long id = UniqueID.getUniqueID();
		updateLogFlag(id, "N", "start init data");

		// 清理数据
		dodeletetodaytemp(session, jsonparam);
		// 获取活动中的所有数据
		gentodayDatas(session, jsonparam);
		// 渲染活动基础数据商品信息
		long result = rendertodayReport(session, jsonparam);
		// 处理不齐数据
		freshTodayData(session, jsonparam);

		long endtime = System.currentTimeMillis() - starttime;
		// 记录日志，初始化成功信息
		updateLogFlag(id, "Y", "init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
		log("init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
		XxlJobLogger.log("init data success with " + result + " items in " + endtime / 1000 + " s,by ent_id:" + String.valueOf(session.getEnt_id()));

		return ServiceResponse.buildSuccess("init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
	}
	/**
	 * Deletes the "today" rows matched by the request parameters.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void dodeletetodaytemp(ServiceSession session, JSONObject json) {
		XxlJobLogger.log("delete data ,start times:" + String.valueOf(System.currentTimeMillis()));
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		storage.getSqlSessionTemplate().delete("mybatis.report.delete_todaypromotionreport", json);
		log("delete promotion report data");
	}

	/**
	 * Works out which events to insert and then inserts them in batches. The select_maxeid
	 * statement is run with datatype 1 to 4: type 1 lists candidate rows, type 2 checks one row at
	 * a time, type 3 runs for collected rows that type 2 returned nothing for, and type 4 adds a
	 * separate list. Results are reduced to one evt_id per etype, org_code and cstr2.
	 */
	@SuppressWarnings("unchecked")
	@Transactional(propagation = Propagation.REQUIRED)
	public void gentodayDatas(ServiceSession session, JSONObject json) throws Exception {
		XxlJobLogger.log("insert into data ,start times:" + String.valueOf(System.currentTimeMillis()));
		System.out.println(" genDatas single products report ");
		long start_time = 0L;
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		//获取已过期的有效活动，去重
		List<Map<String, Object>> over_all_list = null;
		List<Map<String, Object>> over_list = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> need_list = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> alllist = new ArrayList<Map<String,Object>>();
		JSONObject over_json = (JSONObject)json.clone();
		over_json.put("datatype", "1");
		// Candidate rows; each is checked on its own below with a one-row list.
		over_all_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_maxeid",
				over_json);
		//选出tmdd在结束时间之前的数据
		int rowno = 0;
		List<Map<String, Object>> templist = new ArrayList<Map<String,Object>>();
		for (Map<String, Object> row : over_all_list) {
			rowno ++;
			JSONObject json_row = (JSONObject)json.clone();
			List<Map<String, Object>> needtemplist = new ArrayList<Map<String,Object>>();
			needtemplist.add(row);
			json_row.put("list", needtemplist);
			json_row.put("datatype", "2");
			List<Map<String, Object>> valid_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_maxeid",
					json_row);
			// A row with no type 2 result is kept as is and also queued for the type 3 query.
			if(valid_list==null || valid_list.size()<=0) {
				over_list.add(row);
				templist.add(row);
				// The queue is sent when the overall row counter reaches a multiple of exec_size
				// or the last row. Example with 1200 rows: sends can happen at rows 500, 1000 and
				// 1200, but only if that row itself had no type 2 result; otherwise the queue
				// keeps growing.
				if(rowno%exec_size == 0 || rowno==over_all_list.size()) {
					json_row.put("datatype", "3");
					json_row.put("list", templist);
					valid_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_maxeid",
							json_row);
					templist.clear();
					need_list.addAll(valid_list);
				}
			}else if(rowno == over_all_list.size() && templist.size()>0){
				json_row.put("datatype", "3");
				json_row.put("list", templist);
				valid_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_maxeid",
						json_row);
				templist.clear();
				need_list.addAll(valid_list);
			}
		}
		//获取有效活动的max（evt_id）
		JSONObject valid_json = (JSONObject)json.clone();
		valid_json.put("datatype", "4");
		List<Map<String, Object>> valid_list1 = storage.getSqlSessionTemplate().selectList("mybatis.report.select_maxeid",
				valid_json);
		need_list.addAll(valid_list1);
		//结果去重
		Map<String,Object> map = new HashMap<String,Object>();
		// Keeps the largest evt_id per key, compared as long values. Example: two rows with key
		// "P,001,X" and evt_id 17 and 23 keep 23.
		for(Map<String, Object> row : need_list) {
			String key = MapUtils.getString(row, "etype").concat(",").concat(MapUtils.getString(row, "org_code")).concat(",").concat(MapUtils.getString(row, "cstr2"));
			if(!map.containsKey(key)) {
				map.put(key, row.get("evt_id"));
			}else if(Long.parseLong(MapUtils.getString(map, key))<Long.parseLong(MapUtils.getString(row, "evt_id"))) {
				map.put(key, row.get("evt_id"));
			}
		}
		//结果转回list<Map>
		need_list.clear();
		for(String key : map.keySet()) {
			Map<String,Object> row = new HashMap<String,Object>();
			// A limit of -1 keeps trailing empty strings, so an empty cstr2 comes back as ""
			// instead of causing an index error.
			row.put("etype", key.split(",", -1)[0]);
			row.put("org_code", key.split(",", -1)[1]);
			row.put("cstr2", key.split(",", -1)[2]);
			row.put("evt_id", map.get(key));
			need_list.add(row);
		}
		// The insert list is the reduced rows followed by every row that had no type 2 result.
		alllist.addAll(need_list);
		alllist.addAll(over_list);
		
		//增量更新，需要更新的数据特征，maxid，by etype，org，cstr2
		rowno = 0;
		templist.clear();
		for(Map<String, Object> row : alllist) {
			rowno++;
			JSONObject json_row = (JSONObject)json.clone();
			templist.add(row);
			// Sent in groups of exec_size, with the final partial group sent when the last row is
			// reached.
			if(rowno%exec_size == 0 || rowno==alllist.size()) {
				json_row.put("list", templist);
				storage.getSqlSessionTemplate().update("mybatis.report.init_todaypromotion_report", json_row);
				templist.clear();
			}
		}

	}

	/**
	 * Fills "today" rows in two phases on the same statement id, chosen by param's "type". The
	 * "good" phase works like the daily render but without tmdd. The "catleaf" phase pages
	 * distinct category codes, sends each page as one comma-joined list to
	 * "mdm.category.searchbyleaf" and renders all collected categories together.
	 */
	private long rendertodayReport(ServiceSession session, JSONObject jsonparam) throws Exception {

		XxlJobLogger.log("render data , start times:" + String.valueOf(System.currentTimeMillis()));
		
		int pageno = 1;
		long rendercount = 0;
		int pagesize = 1500;
		JSONObject param = new JSONObject();
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		ServiceResponse response = null;
		JSONArray srcgoods = new JSONArray();
		// "type" in param selects which rows the shared statement returns; it is switched to
		// "catleaf" before the second count.
		param.put("type", "good");
    	param.put("fields","distinct corp_id,mktid,itemcode");
		param.put("ent_id", jsonparam.get("ent_id"));
		
		long totalsize = getTotalNumber(storage,"mybatis.report.select_berendertodaydata", param);
		if(totalsize > 0) {
			while (true) {
				RowBounds rowBound = new RowBounds((pageno - 1) * pagesize, pagesize);
				List<Map<String, Object>> event_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_berendertodaydata", param, rowBound);
				if (event_list == null || event_list.size() <= 0)// 查询单体商品信息基础信息
					break;
				
				log("initing >>:  update saleprice ->  pagesize: " + pagesize + "    totalresults: " + totalsize + " and totalpage: " + totalsize / pagesize + " and current page " + pageno);
				
				JSONObject searchgoods = new JSONObject();
				JSONObject temp_searchgoods = new JSONObject();
				for (int i = 0; i < event_list.size(); i++) {
					Map<String, Object> row = event_list.get(i);
					String barcode = row.get("itemcode").toString();
					String org_code = row.get("mktid").toString();
					String jygs = row.get("corp_id").toString();
					// 门店区分字符串为：公司编码+门店编码
					if (temp_searchgoods.containsKey(jygs + "-" + org_code)) {
						// 商品编码刷选出重
						temp_searchgoods.put(jygs + "-" + org_code, temp_searchgoods.getString(jygs + "-" + org_code) + "," + barcode);
					} else {
						temp_searchgoods.put(jygs + "-" + org_code, barcode);
					}
				}
				for (String col : temp_searchgoods.keySet()) {
					searchgoods.put("jygs", col.split("-")[0]);
					searchgoods.put("org_code", col.split("-")[1]);
					searchgoods.put("item_code", temp_searchgoods.get(col));
					searchgoods.put("page_size", 9999);
					response = RestClientUtils.getRestUtils().sendRequest(session, "mdm.goods.searchbyall",
							searchgoods.toJSONString());
					JSONObject rtn = (JSONObject) response.getData();
					JSONArray items = rtn.getJSONArray("item_business");
					if (items == null || items.size() == 0) {
						continue;
					}
					srcgoods.addAll(items);
				}
				pageno++;
			}
		}
		
		if (srcgoods != null && srcgoods.size() > 0) {
			JSONObject jsonrender = new JSONObject();
			jsonrender.put("type", "good");
			jsonrender.put("data", srcgoods);
			long uptcount = renderTodayArrayData(session, jsonrender);
			rendercount += uptcount;
			srcgoods.clear();
		}
		// param is reused; type and fields are replaced so the second phase counts and pages
		// distinct catcode values.
		pageno = 1;
		JSONArray srccatleaf = new JSONArray();
		param.put("type", "catleaf");
    	param.put("fields","distinct catcode");
		param.put("ent_id", jsonparam.get("ent_id"));
		totalsize = getTotalNumber(storage,"mybatis.report.select_berendertodaydata", param);
		if(totalsize > 0) {
			while (true) {
				RowBounds rowBound = new RowBounds((pageno - 1) * pagesize, pagesize);
				List<Map<String, Object>> event_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_berendertodaydata", param, rowBound);
				if (event_list == null || event_list.size() <= 0)// 查询单体商品信息基础信息
					break;
				
				log("initing >>:  update saleprice ->  pagesize: " + pagesize + "    totalresults: " + totalsize + " and totalpage: " + totalsize / pagesize + " and current page " + pageno);
				//以catcode作为查询，查询品类数据
				JSONObject searchcatleaf = new JSONObject();
				String catcode = "";
				for (int i = 0 ; i<event_list.size();i++) {
					Map<String, Object> row = event_list.get(i);
					// Joins the page's codes with commas and no trailing comma, for example
					// "A,B,C"; a null code adds an empty entry.
					if(i==event_list.size()-1) {
						catcode = catcode + tranString(row.get("catcode"));
					}else
						catcode = catcode + tranString(row.get("catcode")) + ",";
				}
				
				searchcatleaf.put("leaf", catcode);
				response = RestClientUtils.getRestUtils().sendRequest(session, "mdm.category.searchbyleaf", searchcatleaf.toJSONString());
				// A reply that is not a success ends the category paging; categories already
				// collected are still rendered below.
				if(!response.getReturncode().equals(ServiceResponse.SUCCESS)) {
					break;
				}
				JSONObject rtn = (JSONObject)response.getData();
			
				JSONArray items = rtn.getJSONArray("categoryref");
				// A page with no categoryref also ends the paging, even if more database pages
				// remain.
				if(items==null || items.size()==0) {
					pageno++;
					break;
				}
				srccatleaf.addAll(items);
				pageno++;
			}
		}
		if (srccatleaf != null && srccatleaf.size() > 0) {
			JSONObject jsonrender = new JSONObject();
			jsonrender.put("type", "catleaf");
			jsonrender.put("data", srccatleaf);
			// tmdd is forwarded only when the caller supplied it; this pipeline never sets it
			// itself.
			if(jsonparam.containsKey("tmdd"))
				jsonrender.put("tmdd",jsonparam.get("tmdd"));
			long uptcount = renderTodayArrayData(session, jsonrender);
			rendercount += uptcount;
			srccatleaf.clear();
		}
		log("-------------------- reder report finished,totcount:" + String.valueOf(rendercount), "whatever");
		return rendercount;
	}
	/**
	 * 将拉取的单品及品类信息数据渲染到报表数据中
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private long renderTodayArrayData(ServiceSession session, JSONObject jsonparam) throws Exception {
		long totuptcount = 0;

		String type = getParamWithCheck(jsonparam, "type", false, "good");
		if (type.equals("good")) {

			FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
			Criteria criteria = new Criteria();
			Query query = null;
			JSONArray items = jsonparam.getJSONArray("data");
			List<Map<String, Object>> templist = new ArrayList<Map<String,Object>>();
			for (int i = 0; i < items.size(); i++) {
					JSONObject row = items.getJSONObject(i);
				// Skipped rows still advance i, so a batch can hold fewer than exec_size rows.
				if (!row.containsKey("org_code")) {
					//不包含org_code信息的行跳过
					continue;
				}
				
				JSONObject upt = new JSONObject();
				upt.put("ent_id", session.getEnt_id());
				upt.put("corp_id", MapUtils.getString(row, "jygs"));
				upt.put("mktid", MapUtils.getString(row, "org_code"));
				upt.put("itemcode", MapUtils.getString(row, "item_code"));
				upt.put("barcode", MapUtils.getString(row, "barcode"));
				
				upt.put("itemname", MapUtils.getString(row, "item_name").replace("?", ","));
				upt.put("catcode", MapUtils.getString(row, "cat_code"));
				upt.put("brand", MapUtils.getString(row, "brand_code"));
				upt.put("supid", MapUtils.getString(row, "vendor_id"));
				upt.put("mfid", MapUtils.getString(row, "gz_code"));

				upt.put("catcode_name", MapUtils.getString(row, "cat_name").replace("?", ","));
				upt.put("brand_name", MapUtils.getString(row, "brand_name").replace("?", ","));
				upt.put("supid_name", MapUtils.getString(row, "vendor_name").replace("?", ","));
				upt.put("mfid_name", MapUtils.getString(row, "gz_name").replace("?", ","));

				upt.put("purchase_price", StringUtils.isEmpty(row.get("purchase_price")) ? 0.0 : row.getDoubleValue("purchase_price"));
				upt.put("unit", MapUtils.getString(row, "unit").replace("?", ","));
				upt.put("spec", MapUtils.getString(row, "spec").replace("?", ","));
				upt.put("saleprice", StringUtils.isEmpty(row.get("sale_price")) ? 0.0 : row.getDoubleValue("sale_price"));

				upt.put("section",MapUtils.getString(row, "section").replace("?", ","));
				upt.put("article", MapUtils.getString(row, "article").replace("?", ","));
				upt.put("content", MapUtils.getString(row, "content").replace("?", ","));
				upt.put("origin",  MapUtils.getString(row, "origin").replace("?", ","));
				templist.add(upt);
				// Sends at each multiple of exec_size by position or at the last position; when
				// the last item was skipped, the leftover rows are sent by the check after the
				// loop.
				if((i + 1) % exec_size == 0 || (i + 1)==items.size()){
					JSONObject jsontemp = new JSONObject();
					jsontemp.put("list", templist);
					jsontemp.put("ent_id", session.getEnt_id());
					totuptcount += storage.getSqlSessionTemplate().update("mybatis.report.update_todaypromotion_bygoods", jsontemp);
					templist.clear();
				}
			}
			if (templist.size() > 0) {
				JSONObject jsontemp = new JSONObject();
				jsontemp.put("list", templist);
				jsontemp.put("ent_id", session.getEnt_id());
				totuptcount += storage.getSqlSessionTemplate().update("mybatis.report.update_todaypromotion_bygoods", jsontemp);
				templist.clear();
			}
		} else if (type.equals("catleaf")) {
			FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
			JSONArray items = jsonparam.getJSONArray("data");
			int rowno = 0;
			List<Map<String, Object>> templist = new ArrayList<Map<String,Object>>();
			for (int i = 0; i < items.size(); i++) {
				rowno++;
				JSONObject row = items.getJSONObject(i);
				Map param = new JSONObject();
				param.put("ent_id", session.getEnt_id());
				if(jsonparam.containsKey("tmdd"))
					param.put("tmdd",jsonparam.get("tmdd"));
				param.put("catcode", MapUtils.getString(row, "class5_code"));
				param.put("section", MapUtils.getString(row, "class2_code"));
				param.put("article", MapUtils.getString(row, "class4_code"));
				templist.add(param);
				// No category row is skipped, so the last row always triggers a send and nothing
				// is left over.
				if(rowno%exec_size == 0 || rowno==items.size()) {
					JSONObject jsontemp = new JSONObject();
					jsontemp.put("list", templist);
					jsontemp.put("ent_id", session.getEnt_id());
					totuptcount += storage.getSqlSessionTemplate().update("mybatis.report.update_todaypromotion_leaf", jsontemp);
					templist.clear();
				}
			}
		}
		return totuptcount;

	}
	/**
	 * Does the same popmemo parsing and per-row update as the daily refresh, for "today" rows,
	 * with no tmdd filter and no extra statement after the loop.
	 */
	public void freshTodayData(ServiceSession session, JSONObject jsonparam) throws Exception {

		XxlJobLogger.log("fresh data ,start times:" + String.valueOf(System.currentTimeMillis()));
		JSONObject param = new JSONObject();
		param.put("ent_id", session.getEnt_id());

		// free popmemo
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		List<Map<String, Object>> event_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_todaypopmemo", param);
		if (event_list != null && event_list.size() > 0) {
			for (int i = 0; i < event_list.size(); i++) {
				String fdmode = "";
				double popzkfd = 0.0;
				String fdresult = "";
				Map<String, Object> row = event_list.get(i);
				if (!StringUtils.isEmpty(row.get("popmemo"))) {
					String popmemo = row.get("popmemo").toString();
					String[] popmemo_arr = popmemo.split(",");
					for (String col : popmemo_arr) {
						// Parsing stops at the first part without a colon.
						String[] cols = col.split("[:]");
						if (cols.length < 2)
							break;
						if (cols[0].equals("fdmode")) {
							fdmode = cols[1];
						} else if (cols[0].equals("popzkfd")) {
							popzkfd = Double.parseDouble(cols[1]);
						} else if (cols[0].equals("fdresult")) {
							fdresult = cols[1];
							if (fdresult.equals("null"))
								fdresult = "";
						}
					}
					if (!fdmode.equals("")) {
						param.put("popmemo", popmemo);
						param.put("fdmode", fdmode);
						param.put("popzkfd", popzkfd);
						// param is shared across rows, so an empty fdresult is removed rather than
						// left from the previous row.
						if (!fdresult.equals(""))
							param.put("fdresult", fdresult);
						else
							param.remove("fdresult");
						storage.getSqlSessionTemplate().update("mybatis.report.update_todaypromotion_popmemo",
								param);
					}
				}
			}
		}
	}
	/**
	 * 生成促销报表 1.清理数据 2.获取当前活动所有数据 3.获取商品及门店信息更新 4.刷新促销描述信息
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public ServiceResponse genPromotionreport(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		
		//统一容错，如果输入不是jsonobject,统一抛错
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("50005", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		
		if (!jsonparam.containsKey("execute")) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "execute"});
		}
		if(jsonparam.containsKey("ent_id")) {
			JSONObject json = (JSONObject) jsonparam.clone();
			json.remove("ent_id");
			for(int i=0 ; i<jsonparam.getString("ent_id").split(",").length;i++) {
				json.put("ent_id",jsonparam.getString("ent_id").split(",")[i]);
				session.setEnt_id(Long.parseLong(json.getString("ent_id")));
				genPromotionreport_byentid(session, json);
			}
		}else {
			jsonparam.put("ent_id",session.getEnt_id());
			genPromotionreport_byentid(session, jsonparam);
		}
		return ServiceResponse.buildSuccess("");
	}
	
	/**
	 * Runs the full report pipeline for the session's enterprise. The tmdd mark comes from the
	 * request when given, otherwise from storage; "init" forces 0. Execute "onlyrender" skips the
	 * delete and insert, so only rendering and the description refresh run on existing rows.
	 */
	public ServiceResponse genPromotionreport_byentid(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam.containsKey("XTS")) {
			isXTS = true;
		}
		long starttime = System.currentTimeMillis();

		// 记录日志，初始化日志信息
		long id = UniqueID.getUniqueID();
		updateLogFlag(id, "N", "start init data");

		// 获取数据库中记录的最后时间
		long tmdd = 0L;
		if(!getParamWithCheck(jsonparam, "execute", false, "").equals("init")) {
			// A request tmdd takes priority over the stored mark but is ignored when execute is
			// "init".
			if (jsonparam.containsKey("tmdd")) {
				tmdd = jsonparam.getLong("tmdd");
			} else
				tmdd = getTmdd(session.getEnt_id(),"promotionreport");
		}
		// 刷新数据获取
		setTmdd(session.getEnt_id(),"promotionreport");
		JSONObject json = (JSONObject) jsonparam.clone();
		json.put("tmdd", tmdd);
		
		if(!"onlyrender".equals(getParamWithCheck(jsonparam, "execute", false, ""))) {
			// 清理数据
			dodeletetemp(session, json);
			// 获取活动中的所有数据
			genDatas(session, json);
		}
		// 渲染活动基础数据商品信息
		long result = renderReport(session, json);
		// 处理不齐数据
		freshData(session, json);

		long endtime = System.currentTimeMillis() - starttime;
		// 记录日志，初始化成功信息
		updateLogFlag(id, "Y", "init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
		log("init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
		XxlJobLogger.log("init data success with " + result + " items in " + endtime / 1000 + " s,by ent_id:" + String.valueOf(session.getEnt_id()));

		return ServiceResponse.buildSuccess("init data success with " + result + " items in " + endtime / 1000 / 60 + " min");
	}
	/**
	 * 清理数据
	 * 
	 * @param json
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void dodeletetemp(ServiceSession session, JSONObject json) {
		XxlJobLogger.log("delete data ,start times:" + String.valueOf(System.currentTimeMillis()));
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		int size = storage.getSqlSessionTemplate().delete("mybatis.report.delete_promotionreport", json);
		XxlJobLogger.log("delete promotion report data: " + size);
	}

	/**
	 * 按照目前已有的促销活动生成报表数据
	 * 
	 * @param session
	 * @param json
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void genDatas(ServiceSession session, JSONObject json) {

		XxlJobLogger.log("insert into data ,start times:" + String.valueOf(System.currentTimeMillis()));
		System.out.println(" genDatas single products report ");
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		int size = storage.getSqlSessionTemplate().update("mybatis.report.init_promotion_report", json);
		XxlJobLogger.log("insert promotion report data: " + size);

	}
	/**
	 * 渲染数据
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	private long renderReport(ServiceSession session, JSONObject jsonparam) throws Exception {

		XxlJobLogger.log("render data , start times:" + String.valueOf(System.currentTimeMillis()));

		int pageno = 1;
		long rendercount = 0;
		int pagesize = 1500;
		int mdmpsize = 1500;
		JSONArray srcgoods = new JSONArray();
		JSONObject param = new JSONObject();
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		ServiceResponse response = null;
		if (jsonparam.containsKey("page_size")) {
			pagesize = jsonparam.getInteger("page_size");
			mdmpsize = pagesize;
		}
		if (jsonparam.containsKey("mdmp_size")) {
			mdmpsize = jsonparam.getInteger("mdmp_size");
		}

		param.put("fields", "distinct corp_id,mktid,itemcode");
		param.put("ent_id", jsonparam.get("ent_id"));
		param.put("tmdd", jsonparam.get("tmdd"));
		// The request's org_code filters by the report's mktid column.
		if (jsonparam.containsKey("org_code")) {
			param.put("mktid", jsonparam.get("org_code"));
		}
		long totalsize = getTotalNumber(storage, "mybatis.report.select_berenderdata", param);
		XxlJobLogger.log("render data , totalsize: " + totalsize);

		if (totalsize > 0) {

			long start_times = System.currentTimeMillis();
			XxlJobLogger.log("query mdm , start times:" + String.valueOf(start_times));

			while (true) {
				RowBounds rowBound = new RowBounds((pageno - 1) * pagesize, pagesize);
				List<Map<String, Object>> event_list = storage.getSqlSessionTemplate()
						.selectList("mybatis.report.select_berenderdata", param, rowBound);
				if (event_list == null || event_list.size() <= 0)// 查询单体商品信息基础信息
					break;

				log("initing >>:  update saleprice ->  pagesize: " + pagesize + "    totalresults: " + totalsize
						+ " and totalpage: " + totalsize / pagesize + " and current page " + pageno);

				// 查询商品数据
				JSONObject searchgoods = new JSONObject();
				JSONObject temp_searchgoods = new JSONObject();
				JSONObject cnum_searchgoods = new JSONObject();
				for (int i = 0; i < event_list.size(); i++) {
					Map<String, Object> row = event_list.get(i);
					String barcode = row.get("itemcode").toString();
					String org_code = row.get("mktid").toString();
					String jygs = row.get("corp_id").toString();
					String key = jygs + "-" + org_code;

					if (temp_searchgoods.containsKey(key)) {
						// 商品编码刷选出重
						temp_searchgoods.put(key, temp_searchgoods.getString(key) + "," + barcode);
						// Counts item codes per pair so the debug log can compare requested and
						// returned counts.
						cnum_searchgoods.put(key, cnum_searchgoods.getInteger(key) + 1);
					}
					else {
						temp_searchgoods.put(key, barcode);
						cnum_searchgoods.put(key, 1);
					}
				}

				for (String col : temp_searchgoods.keySet()) {

					searchgoods.put("jygs", col.split("-")[0]);
					searchgoods.put("org_code", col.split("-")[1]);
					searchgoods.put("item_code", temp_searchgoods.get(col));
					searchgoods.put("page_size", mdmpsize);
					
					int item_count = 0;
					
					// 按页拉取，最多5页
					int page_no = 0;
					// Up to five remote pages per pair; only an empty page or the fifth page ends
					// the loop, not a short page. With a remote size of 1500 that is at most 7500
					// goods per pair per database page.
					while(true) {
						page_no++;
					
					searchgoods.put("page_no", page_no);
					
					response = RestClientUtils.getRestUtils().sendRequest(session, "mdm.goods.searchbyall",
							searchgoods.toJSONString());

					JSONObject rtn = (JSONObject) response.getData();
					JSONArray items = rtn.getJSONArray("item_business");
					
					if (items == null || items.size() == 0) {
						break;
					}
					
					srcgoods.addAll(items);
					item_count += items.size();
					if(page_no < 5)
						continue;
					break;
					}
					
					if(jsonparam.containsKey("debug_log")) {
						XxlJobLogger.log("query mdm , jygs: {} , org_code: {} , itemcount: {}, mdmcount: {}", searchgoods.get("jygs"), searchgoods.get("org_code"), cnum_searchgoods.get(col), item_count);
					}

				}
				pageno++;
			}
			start_times = System.currentTimeMillis() - start_times;
			XxlJobLogger.log("query mdm , ends  times: " + String.valueOf(System.currentTimeMillis()) + ", elapsed: " + start_times);
			
		}

		// 渲染数据
		if (srcgoods != null && srcgoods.size() > 0) {

			JSONObject jsonrender = new JSONObject();
			jsonrender.put("type", "good");
			
			jsonrender.put("data", srcgoods);
			
			// batch_mode_rows and debug_log are passed on so renderArrayData can choose batched
			// updates and detailed logging.
			if(jsonparam.containsKey("batch_mode_rows")) {
				jsonrender.put("batch_mode_rows", jsonparam.get("batch_mode_rows"));
			}
			if(jsonparam.containsKey("debug_log")) {
				jsonrender.put("debug_log", jsonparam.get("debug_log"));
			}
			
			long uptcount = renderArrayData(session, jsonrender);
			rendercount += uptcount;
			srcgoods.clear();
		}

		log("-------------------- reder report finished,totcount:" + String.valueOf(rendercount), "whatever");
		return rendercount;
	}

	/**
	 * 将拉取的单品信息数据渲染到报表数据中
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private long renderArrayData(ServiceSession session, JSONObject jsonparam) throws Exception {

		long totuptcount = 0;

		String type = getParamWithCheck(jsonparam, "type", false, "good");
		if (type.equals("good")) {

			FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
			
			JSONArray items = jsonparam.getJSONArray("data");
			
			long start_time = System.currentTimeMillis();

			XxlJobLogger.log("render goods start times: " + String.valueOf(start_time) + ", size: " + items.size());
			
			if(jsonparam.containsKey("batch_mode_rows") && jsonparam.getInteger("batch_mode_rows") > 0) {
				
				int rows = jsonparam.getInteger("batch_mode_rows");
				
				for(int i = 0 ; i < items.size();) {
					
					List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();

					String jygs = "";
					String mktid = "";
					
					// 同一批次只包含同一公司、同一门店的数据
					for(int j = 0 ; j < rows && i < items.size(); j++, i++ ) {
						
						JSONObject row = items.getJSONObject(i);

						if(!StringUtils.isEmpty(jygs) && !jygs.equals(row.getString("jygs")))
							break;
						
						if(!StringUtils.isEmpty(mktid) && !mktid.equals(row.getString("org_code")))
							break;
						
						Map<String, Object> map = new HashMap<String, Object>();
						
						map.put("itemname", row.get("item_name"));
						map.put("catcode", row.get("cat_code"));
						map.put("brand", row.get("brand_code"));
						map.put("supid", row.get("vendor_id"));
						map.put("mfid", row.get("gz_code"));
						map.put("catcode_name", row.get("cat_name"));
						map.put("brand_name", row.get("brand_name"));
						map.put("supid_name", row.get("vendor_name"));
						map.put("mfid_name", row.get("gz_name"));
						map.put("purchase_price", 
								StringUtils.isEmpty(row.get("purchase_price")) ? 0.0 : row.getDoubleValue("purchase_price"));
						map.put("unit", row.get("unit"));
						map.put("spec", row.get("spec"));
						map.put("saleprice",StringUtils.isEmpty(row.get("sale_price")) ? 0.0 : row.getDoubleValue("sale_price"));
						if (!StringUtils.isEmpty(row.get("content"))) {
							map.put("content", row.get("content"));
						}
						if (!StringUtils.isEmpty(row.get("origin"))) {
							map.put("origin", row.get("origin"));
						}
						
						jygs = row.getString("jygs");
						// Rows without org_code are not skipped in this mode and keep the previous
						// store value.
						if (row.containsKey("org_code")) {
							mktid = row.getString("org_code");
						}
						
						map.put("itemcode", row.getString("item_code"));
						map.put("barcode", row.getString("barcode"));
						
				        list.add(map);
					}
					
					Map<String, Object> param = new HashMap<String, Object>();
					
					param.put("ent_id", session.getEnt_id());

					// corp_id and mktid are sent only when non-empty.
					if (!StringUtils.isEmpty(jygs)) {
						param.put("corp_id", jygs);
					}
					if (!StringUtils.isEmpty(mktid)) {
						param.put("mktid", mktid);
					}

					long tm = System.currentTimeMillis();
					
					param.put("list", list);
					
					int uptcount = storage.getSqlSessionTemplate().update("mybatis.report.update_promotionreport_goodsrender", param);
					totuptcount += uptcount;
					
					if(jsonparam.containsKey("debug_log")) {
						tm = System.currentTimeMillis() - tm;
						XxlJobLogger.log("render goods batch jygs: {}, org_code: {} count: {}, total: {}, elapsed: {}",
								jygs, mktid, uptcount, totuptcount, tm);
					}
				}
			}else {
				
				Criteria criteria = new Criteria();
				
				Query query = null;
				
				for (int i = 0; i < items.size(); i++) {
					
					JSONObject row = items.getJSONObject(i);
					
					// In this mode rows without org_code are skipped.
					if (!row.containsKey("org_code")) {
						//不包含org_code信息的行跳过
						continue;
					}
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("corp_id")
							.is(row.getString("jygs")).and("itemcode").is(row.getString("item_code"))
							.and("itemname").is("");
					if (row.containsKey("org_code"))
						criteria.and("mktid").is(row.getString("org_code"));
					query = new Query(criteria);
					Update upt = new Update();
					upt.set("itemname", row.get("item_name"));
					upt.set("catcode", row.get("cat_code"));
					upt.set("brand", row.get("brand_code"));
					upt.set("supid", row.get("vendor_id"));
					upt.set("mfid", row.get("gz_code"));

					upt.set("catcode_name", row.get("cat_name"));
					upt.set("brand_name", row.get("brand_name"));
					upt.set("supid_name", row.get("vendor_name"));
					upt.set("mfid_name", row.get("gz_name"));

					upt.set("purchase_price",
							StringUtils.isEmpty(row.get("purchase_price")) ? 0.0 : row.getDoubleValue("purchase_price"));
					upt.set("unit", row.get("unit"));
					upt.set("spec", row.get("spec"));
					upt.set("saleprice",
							StringUtils.isEmpty(row.get("sale_price")) ? 0.0 : row.getDoubleValue("sale_price"));

					if (!StringUtils.isEmpty(row.get("content"))) {
						upt.set("content", row.get("content"));
					}
					if (!StringUtils.isEmpty(row.get("origin"))) {
						upt.set("origin", row.get("origin"));
					}
					int uptcount = storage.update(query, upt, PromotionReportBean.class);
					totuptcount += uptcount;
					// The barcode match runs only when the item code match updated nothing; the
					// empty itemname condition keeps it off rows already filled.
					if (uptcount <= 0) {
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("corp_id")
								.is(row.getString("jygs")).and("barcode").is(row.getString("barcode")).and("itemname")
								.is("");
						if (row.containsKey("org_code"))
							criteria.and("mktid").is(row.getString("org_code"));
						query = new Query(criteria);
						uptcount = storage.update(query, upt, PromotionReportBean.class);
						totuptcount += uptcount;
					}
				}
			}
            
			start_time = System.currentTimeMillis() - start_time;
			XxlJobLogger.log("render goods ends  times: " + String.valueOf(System.currentTimeMillis()) + ", count: " + totuptcount + ", elapsed: " + String.valueOf(start_time));
		} 
		
		return totuptcount;
	}

	/**
	 * 按照目前已有的促销活动刷新促销描述信息
	 * 
	 * @param session
	 * @param jsonparam
	 * @throws Exception
	 */
	public void freshData(ServiceSession session, JSONObject jsonparam) throws Exception {

		XxlJobLogger.log("fresh data ,start times:" + String.valueOf(System.currentTimeMillis()));

		JSONObject param = new JSONObject();
		param.put("ent_id", session.getEnt_id());
		param.put("tmdd", jsonparam.get("tmdd"));

		// free popmemo
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);

		List<Map<String, Object>> event_list = storage.getSqlSessionTemplate().selectList("mybatis.report.select_popmemo", param);
		if (event_list != null && event_list.size() > 0) {
			
			long start_time = System.currentTimeMillis();
			
			XxlJobLogger.log("fresh data ,start times: {}, size: {}", start_time, event_list.size());
			
			long totuptcount = 0;
			
			int rows = 100;
			
			if(jsonparam.containsKey("batch_mode_rows") && jsonparam.getInteger("batch_mode_rows") > 0) {
				rows = jsonparam.getInteger("batch_mode_rows");
			}
			
			for(int i = 0; i < event_list.size();) {
			
				List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
				
				// Rows without usable popmemo or fdmode still use up a slot, so a batch can
				// contain fewer maps than its size, or none.
				for(int j = 0; j < rows && i < event_list.size(); i++, j++) {
					
					String fdmode = "";
					double popzkfd = 0.0;
					String fdresult = "";
					Map<String, Object> row = event_list.get(i);
					
					if (!StringUtils.isEmpty(row.get("popmemo"))) {
						
						String popmemo = row.get("popmemo").toString();
						
						String[] popmemo_arr = popmemo.split(",");
						
						for (String col : popmemo_arr) {
							String[] cols = col.split("[:]");
							// Parsing of one popmemo stops at the first part without a colon.
							if (cols.length < 2)
								break;
							if (cols[0].equals("fdmode")) {
								fdmode = cols[1];
							} else if (cols[0].equals("popzkfd")) {
								popzkfd = Double.parseDouble(cols[1]);
							} else if (cols[0].equals("fdresult")) {
								fdresult = cols[1];
								if (fdresult.equals("null"))
									fdresult = "";
							}
						}
						if (!fdmode.equals("")) {
							
							Map<String, Object> map = new HashMap<String, Object>();
							
							map.put("popmemo", popmemo);
							map.put("fdmode", fdmode);
							map.put("popzkfd", popzkfd);
							// Each map carries its own fdresult, so an empty one is simply left
							// out and nothing is carried over between rows.
							if (!fdresult.equals("")) {
								map.put("fdresult", fdresult);
							}
							list.add(map);
						}
					}
				}
				
				// An empty batch sends no statement; param keeps ent_id and tmdd, and only its
				// list is replaced.
				if(list.size() > 0) {
					
					long tm = System.currentTimeMillis();
					
					param.put("list", list);
					
					int uptcount = storage.getSqlSessionTemplate()
							.update("mybatis.report.update_promotionreport_popmemo", param);
					totuptcount += uptcount;
					
					if(jsonparam.containsKey("debug_log")) {
						tm = System.currentTimeMillis() - tm;
						XxlJobLogger.log("fresh data ,batch count: {}, total: {}, elapsed: {}", uptcount, totuptcount, tm);
					}
				}
			}
			
			start_time = System.currentTimeMillis() - start_time;
			XxlJobLogger.log("fresh data ,ends  times: " + String.valueOf(System.currentTimeMillis()) + ", count: " + totuptcount + ", elapsed: " + String.valueOf(start_time));
		}
	}

	@Override
	public ServiceResponse ClearReportData(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session" });
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
		}
		
		//统一容错，如果输入不是jsonobject,统一抛错
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("50005", "{0}  is not  JSONObject ", new Object[] {"param in" });
		}
		
		if (!jsonparam.containsKey("tablename")) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "tablename"});
		}
		if(jsonparam.containsKey("ent_id")) {
			JSONObject json = (JSONObject) jsonparam.clone();
			json.remove("ent_id");
			for(int i=0 ; i<jsonparam.getString("ent_id").split(",").length;i++) {
				json.put("ent_id",jsonparam.getString("ent_id").split(",")[i]);
				session.setEnt_id(Long.parseLong(json.getString("ent_id")));
				clearModelReport_byentid(session, json);
			}
		}else {
			jsonparam.put("ent_id",session.getEnt_id());
			clearModelReport_byentid(session, jsonparam);
		}
		return ServiceResponse.buildSuccess("");
	}
	
	/**
	 * Deletes old rows from each listed table for the session's enterprise. report_days defaults
	 * to 30; "a,b" runs the delete twice, once per table name, with the same ent_id and days.
	 */
	public ServiceResponse clearModelReport_byentid(ServiceSession session, JSONObject jsonparam) throws Exception {
		String tablename = getParamWithCheck(jsonparam, "tablename", true, "");
		int days = getParamWithCheck(jsonparam, "report_days", true, 30);
		JSONObject json = new JSONObject();
		json.put("ent_id",session.getEnt_id());
		json.put("days",days);
		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		String[] tablenames = tablename.split(",");
		for(String name:tablenames) {
			json.put("tablename", name);
			int count = storage.getSqlSessionTemplate().delete("mybatis.report.delete_reportdata_bydays", json);
			log("delete promotion report data,table:"+name+",count:"+String.valueOf(count));
		}
		return ServiceResponse.buildSuccess("");
	}
	/**
	 * Runs a statement in count mode and returns its "total" as a long. The "total" flag is added
	 * to a copy, so the caller's parameter object, reused for the paged queries with the same
	 * statement id, never carries it.
	 */
	private long getTotalNumber(FMybatisTemplate storage,String queryid,JSONObject jsonparam) {
		JSONObject paramTotal = (JSONObject) jsonparam.clone();
		paramTotal.put("total", "gettoal");
		@SuppressWarnings("unchecked")
		Map<String,Object> manapara = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne(queryid, paramTotal);
		// A missing row, missing total or empty total counts as 0; a non-numeric total throws
		// NumberFormatException.
		String stotal = (manapara!=null && manapara.get("total")!=null && !StringUtils.isEmpty(manapara.get("total")))?manapara.get("total").toString():"0";
		long totalsize = 0L;
		XxlJobLogger.log("queryid: " + queryid + ",getTotalNumber :" + JSON.toJSONString(manapara));
		
		if(!StringUtils.isEmpty(stotal)) {
			totalsize = Long.parseLong(stotal);
		}
		return totalsize;
	}
	
	/**
	 * null becomes "", so a null category code adds an empty entry when codes are joined.
	 */
	private String tranString(Object obj) {
		return obj==null?"":obj.toString();
	}
	private double tranDouble(Object obj) {
		return obj==null?0.0:Double.parseDouble(obj.toString());
	}
	/**
	 * null becomes 0; other values are parsed from their text and throw on non-numeric input.
	 */
	private long tranLong(Object obj) {
		return obj==null?0:Long.parseLong(obj.toString());
	}
	/**
	 * 更新日志标记结果 主要执行结果描述
	 * 
	 * @param id     记录号
	 * @param flag   给定标记
	 * @param result 给定结果
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void updateLogFlag(double id, String flag, String result) {

		FMybatisTemplate storage = this.getStorageOperations(FMybatisTemplate.class);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("id", id);
		param.put("opflag", flag);
		param.put("opresult", result);
		storage.getSqlSessionTemplate().update("mybatis.report.insert_report_flag", param);

	}
	/**
     * 获取表字段信息
     * 
     * @param tableName
     * @return
     */
    public Set<BeanField> getTableFields(String tableName) {

        if (CACHE_FIELD.containsKey(tableName))
            return CACHE_FIELD.get(tableName);

        FMybatisTemplate fso = (FMybatisTemplate) this.getStorageOperationConfig("StorageOperation");
        List<Map<String, Object>> list_cols = fso.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName",
                tableName);

        // A TreeSet without a comparator orders its elements through BeanField's own ordering, so
        // the set's order is not necessarily the query order.
        Set<BeanField> beanFields = new TreeSet<BeanField>();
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
}
