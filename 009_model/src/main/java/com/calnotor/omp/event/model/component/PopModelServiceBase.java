/*
 * Builds, stores and edits promotion events. Each event is a main row plus scope rows (items,
 * orgs, member groups, payment types) and policy rows (policies, ladders, limits, gift and coupon
 * results), all keyed by ent_id and billid and stamped with one eid. Requests arrive as fastjson
 * objects and are parsed into EvtMainBean. The Check*, preProcess* and InitEventMain steps
 * normalize the bean, and InsertEvent writes it once per data slice derived from its orgs. Cancel
 * and delay services never delete rows; they rewrite nsta, date and time fields on matching rows
 * and then refresh tmdd on the main row. Storage handles are opened per call and destroyed in
 * finally, and shared state is limited to the static dictionary maps and the injected calcConfig.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.common.CalcConfig;
import com.calnotor.omp.event.model.entity.DictDetailBean;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLimitBean;
import com.calnotor.omp.event.model.entity.EvtResultCouponBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeConsBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.event.model.entity.EvtScopePayBean;
import com.calnotor.omp.event.model.entity.EvtTimePeriod;
import com.calnotor.omp.event.model.entity.ExtGoodsBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;
import com.calnotor.omp.event.model.intf.Callback;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Helpers such as getStorageOperations, getStorageOperationConfig, batchInsert, getSliceList,
 * filterItemsSliceData, filterOrgsSliceData, getParamWithCheck, doSearch and NOT_EFFECT are not
 * declared here, so they come from PopModelSliceBase or a class above it.
 */
public class PopModelServiceBase extends PopModelSliceBase {
	
	/**
	 * Maps ddcode to ddorderno for the "popdimension" dictionary. It is static, so every instance
	 * shares it, and loadDictFromDB fills it at most once as long as the load returns rows. It is
	 * also the lock object for that load.
	 */
	private static Map<String,Object> dictdetailVal = new HashMap<String, Object>();
	/**
	 * Maps ddvalue to ddorderno for the same dictionary. InitEventMain falls back to it when a
	 * dimension is not a ddcode or is longer than eight characters.
	 */
	private static Map<String,Object> dictdetailUnif = new HashMap<String, Object>();
	/**
	 * Reverse map from ddvalue to ddcode. InitEventMain uses it to turn a long dimension string
	 * back into its dictionary code.
	 */
	private static Map<String,Object> dictdetailRVal = new HashMap<String, Object>();
	/**
	 * Default end date written when an event, item or period has none. Like every other date here
	 * it is compared as a plain yyyy-MM-dd string.
	 */
	public static final String SYSENDDATE = "2099-12-31";

	/**
	 * Returns the eid of the first ExtGoodsBean row of corpid whose mktid is "%" or equals mktid,
	 * scanning in the order storage returns rows. A "%" row placed before an exact match therefore
	 * wins. An empty string means there were no rows or no matching row.
	 */
	public String loadExtGoods(String corpid,String mktid) {
		FStorageOperations storage = null;
		String eid = "";
		try {
			List<ExtGoodsBean> list = new ArrayList<>();
			storage = this.getStorageOperationConfig("GlobalStorageOperation");
			Criteria criteria = Criteria.where("corpid").is(corpid);
			Query query = new Query(criteria);
			list = storage.select(query, ExtGoodsBean.class);
			if (list == null || list.size() == 0) {
				return eid;
			} else {
				for (ExtGoodsBean ext : list) {
					if ("%".equals(ext.getMktid())) {      //如果加工配置表中的  第一层对应的是  % 则认为是通配的跳出整个加载即可
						eid = ext.getEid();
						break;
					} else {
						if(mktid.equals(ext.getMktid())){    //第一层正常走商户走直接赋值  然后  跳出循环
							eid = ext.getEid();
							break;
						}
					}					
				}
			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return eid;

	}
	/**
	 * Reads the "poszsz" collection for corpid, moduleid and the session's ent_id and returns the
	 * flag of the first returned row as text. It returns an empty string when nothing matches, and
	 * further rows are ignored.
	 */
	public String loadPostzsz(ServiceSession session,String corpid,String moduleid) {
		FStorageOperations storage = null;
		String eid = "";
		try {
			List<Map<String,Object>> list = new ArrayList<>();
			storage = this.getStorageOperationConfig("GlobalStorageOperation");
			Criteria criteria = Criteria.where("corpid").is(corpid).and("moduleid").is(moduleid).and("ent_id").is(session.getEnt_id());
			Query query = new Query(criteria);
			list = storage.select(query, "poszsz");
			if (list !=null&&list.size()>0) {
				eid = list.get(0).get("flag").toString();
			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return eid;
		
	}

	/**
	 * Locking on dictdetailVal and re-checking isEmpty inside the lock means that when several
	 * threads call this together, only the first one queries storage and the others find the map
	 * filled. If the dictionary query returns no rows, the map stays empty and every later call
	 * queries again. All three maps are filled in the same pass, so they agree once this returns.
	 */
	private void loadDictFromDB() {
		FStorageOperations storage = null;
		synchronized (dictdetailVal) {
			if (dictdetailVal.isEmpty()) {
				try {
					storage = this.getStorageOperationConfig("GlobalStorageOperation");
					Criteria criteria = Criteria.where("dtcode").is("popdimension");
					Query query = new Query(criteria);
					List<DictDetailBean> dicts = storage.select(query, DictDetailBean.class);
					for (int i = 0; i < dicts.size(); i++) {
						DictDetailBean dict = dicts.get(i);
						dictdetailVal.put(dict.getDdcode(), dict.getDdorderno());
						dictdetailUnif.put(dict.getDdvalue(), dict.getDdorderno());
						dictdetailRVal.put(dict.getDdvalue(), dict.getDdcode());
					}
				} finally {
					if (storage != null) {
						storage.destroy();
					}
				}
			}
		}
	}

	/**
	 * Looks up the definition for the request's billtype, and uses defBilltype through
	 * DataUtils.nvl when billtype is absent.
	 */
	public PopDefineBean getPopDefine(JSONObject jsonparam, String defBilltype) throws Exception {
		PopDefineBean p = PopDefineServiceImpl.getInstance()
				.findPopDefine(DataUtils.nvl(jsonparam.getString("billtype"), defBilltype));
		// The second lookup covers a request that carries billtype with an empty value: if the
		// first lookup found nothing, the default bill type is tried instead. A billtype that is
		// non-empty but unknown still yields null.
		if (p == null && jsonparam.containsKey("billtype") && StringUtils.isEmpty(jsonparam.getString("billtype"))) {
			p = PopDefineServiceImpl.getInstance().findPopDefine(defBilltype);
		}
		return p;
	}

	/**
	 * 组合的优先级一样
	 * 
	 */
	protected final String mapDimension[] = { "tag_code5", "tag_code4", "tag_code3", "tag_code2", "tag_code1",
			"cate_code", "brand_code", "gz_code", "counter_code", "goods_code" };

	/**
	 * Injected configuration. createDimenKey reads its matchDimen list, and a null config or null
	 * list turns that filter off, so every codemode is expanded.
	 */
	@Autowired
	CalcConfig calcConfig;

	/**
	 * 获取促销活动id
	 */
	public long getEventId(long ent_id) {
		// ent_id is not used. Ids come from the process-wide UniqueID generator, so eid values are
		// not grouped by enterprise.
		return UniqueID.getUniqueID();
	}

	/**
	 * 获取当前时间戳(秒)
	 */
	public long getTimestamp(FStorageOperations storage) {
		// The storage argument is unused. Integer division truncates milliseconds, so 12_345_999
		// ms gives 12_345 s. Every tmdd and tcrd written in this class comes from here.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 获取当前日期
	 */
	public String getStrCurrDate() {
		// A new SimpleDateFormat is created on each call because that class is not thread-safe.
		// The result uses the JVM default time zone, in the same yyyy-MM-dd form that date fields
		// are compared against as strings.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}

	/**
	 * 检查参数正确性 数据类型 必传字段等
	 */
	protected ServiceResponse checkParms(ServiceSession session, JSONObject jsonparam) {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			// Spring's StringUtils.isEmpty(Object) is true only for null or the empty string, so
			// this is a null test and an empty {} body passes. The same holds for every
			// StringUtils.isEmpty call on lists in this class: an empty list counts as present.
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		// Null means the checks passed. A non-null response is the failure to return to the
		// client.
		return null;
	}

	public CalcConfig getCalcConfig() {
		return calcConfig;
	}

	public void setCalcConfig(CalcConfig calcConfig) {
		this.calcConfig = calcConfig;
	}

	/**
	 * 先查出主键 再按主键批量更新
	 * 
	 */
	protected int doUpdateByPrimaryKey(FStorageOperations storage, Query query, Update upt, Class<?> clazz)
			throws IllegalArgumentException, IllegalAccessException {
		// 获取Id
		String idkey = (String) AbstractEntityBean.fetchDeclaredField(clazz, "ID_KEY").get(null);
		// Adds a projection to the caller's query, so the first select returns only the id field;
		// the caller's Query keeps that projection afterwards. ID_KEY must be a static field of
		// clazz, because it is read with a null target.
		query.fields().include(idkey);
		List<?> list_objects = storage.select(query, clazz);
		if (list_objects != null && list_objects.size() > 0) {
			List<Long> list_keys = new ArrayList<>();
			for (Object obj : list_objects) {
				// getLong needs the id field to be a primitive long or a type that widens to it.
				// Otherwise IllegalArgumentException propagates to the caller.
				Long key = AbstractEntityBean.fetchDeclaredField(clazz, idkey).getLong(obj);
				if (!StringUtils.isEmpty(key)) {
					list_keys.add(key);
				}
			}
			if (list_keys != null && list_keys.size() > 0) {
				// The update runs against the collected ids only, so it touches exactly the rows
				// the first select found. No match returns 0 without any update.
				Criteria criteria = Criteria.where(idkey).in(list_keys);
				Query query_key = new Query(criteria);
				return storage.update(query_key, upt, clazz);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * 更新 EventModel 所有相关Bean
	 * 
	 * @param ent_id
	 * @param billid
	 * @param upt
	 * @return
	 * @throws Exception
	 */
	protected boolean doUpdateEventModel(long ent_id, String billid, Update upt) throws Exception {
		// Applies one Update to every related collection for the bill's rows whose nsta is 2021.
		// The count before each update skips collections with no match. The boolean reflects only
		// the EvtMainBean update, so it can be false even though child rows were changed.
		boolean result = false;
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			// Adds tmdd to the caller's Update object, so the caller sees that field set after
			// return.
			upt.set("tmdd", utctime);
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billid").is(billid).and("nsta").is(2021L);
			Query query = new Query(criteria);
			if (storage.count(query, EvtScopeItemBean.class) > 0)
				storage.update(query, upt, EvtScopeItemBean.class);
			if (storage.count(query, EvtPolicyBean.class) > 0)
				storage.update(query, upt, EvtPolicyBean.class);
			if (storage.count(query, EvtPolicyLadderBean.class) > 0)
				storage.update(query, upt, EvtPolicyLadderBean.class);
			if (storage.count(query, EvtPolicyLimitBean.class) > 0)
				storage.update(query, upt, EvtPolicyLimitBean.class);
			if (storage.count(query, EvtResultCouponBean.class) > 0)
				storage.update(query, upt, EvtResultCouponBean.class);
			if (storage.count(query, EvtResultGiftBean.class) > 0)
				storage.update(query, upt, EvtResultGiftBean.class);
			if (storage.count(query, EvtScopeConsBean.class) > 0)
				storage.update(query, upt, EvtScopeConsBean.class);
			if (storage.count(query, EvtScopeOrgBean.class) > 0)
				storage.update(query, upt, EvtScopeOrgBean.class);
			if (storage.count(query, EvtScopePayBean.class) > 0)
				storage.update(query, upt, EvtScopePayBean.class);
			// The main row is updated last. Each collection is counted and updated on its own, so
			// an Update that changes nsta in one collection does not stop the main row from
			// matching here.
			if (storage.count(query, EvtMainBean.class) > 0)
				result = storage.update(query, upt, EvtMainBean.class) > 0;

		} finally {
			if (storage != null)
				storage.destroy();
		}
		return result;
	}

	/**
	 * 取消Event
	 * 
	 * @param ent_id
	 * @param billid
	 * @return
	 * @throws Exception
	 */
	protected boolean doCancelEvent(long ent_id, String billid) throws Exception {
		// Sets nsta to 2022 on every 2021 row of the bill across all collections. It returns true
		// only when the main row changed, so a bill whose main row is at another status reports
		// false.
		Update upt = new Update();
		upt.set("nsta", 2022L);
		return doUpdateEventModel(ent_id, billid, upt);

	}

	/**
	 * 延期
	 *
	 * @return
	 */
	protected int doDelayEventModel(long ent_id, String billid, String sta_date, String end_date, String sta_time,
			String end_time) throws Exception {
		// Updates the bill's item scopes and main row with new dates. Item rows also get the
		// optional start and end times, while the main row gets dates only.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			int tot_rows = 0;
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			Update uptItem = new Update();
			if (!StringUtils.isEmpty(sta_date))
				upt.set("sta_date", sta_date);
			// end_date is written unconditionally, even when null or empty, whereas sta_date is
			// written only when given.
			upt.set("end_date", end_date);
			upt.set("tmdd", utctime);
			if (!StringUtils.isEmpty(sta_date))
				uptItem.set("sta_date", sta_date);
			uptItem.set("end_date", end_date);
			uptItem.set("tmdd", utctime);
			if (!StringUtils.isEmpty(sta_time))
				uptItem.set("sta_time", sta_time);
			if (!StringUtils.isEmpty(end_time))
				uptItem.set("end_time", end_time);
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billid").is(billid).and("nsta").is(2021L);
			Query query = new Query(criteria);
			if (storage.count(query, EvtScopeItemBean.class) > 0)
				tot_rows = storage.update(query, uptItem, EvtScopeItemBean.class);
			if (storage.count(query, EvtMainBean.class) > 0)
				storage.update(query, upt, EvtMainBean.class);
			// The count returned is the number of item rows updated; the main-row update is not
			// counted. A bill with no item rows therefore returns 0 even if its main row changed.
			return tot_rows;
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 取消特定部分Event 单个
	 * 
	 * @return
	 */
	protected int doCancelModelSingle(Query query) throws Exception {
		// Cancels the item rows matched by the caller's query by setting nsta 2022 and a new tmdd.
		// Returns the rows updated, or 0 when the count finds none.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			upt.set("nsta", 2022L);
			upt.set("tmdd", utctime);
			if (storage.count(query, EvtScopeItemBean.class) <= 0L) {
				return 0;
			} else {
				return storage.update(query, upt, EvtScopeItemBean.class);
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 取消特定部分Event 单个
	 * 
	 * @return
	 */
	protected int doCancelModelSingle(EvtScopeItemBean bean) throws Exception {
		// Matches by ent_id and seqno only, with no nsta filter, so a row at any status is
		// rewritten to 2022 and counted.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			Query query = new Query(
					Criteria.where("ent_id").is(bean.getEnt_id()).and("seqno").is(bean.getSeqno()));
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			upt.set("nsta", 2022L);
			upt.set("tmdd", utctime);
			if (storage.count(query, EvtScopeItemBean.class) <= 0L) {
				return 0;
			} else {
				return storage.update(query, upt, EvtScopeItemBean.class);
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 取消特定部分Event 批量
	 * 
	 * @return
	 */
	protected int doCancelModelBatch(long ent_id, HashSet<Long> list_seq) throws Exception {
		// Batch form keyed by seqno. An empty set produces an in-list with no values, which
		// matches nothing and returns 0.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			Query query = new Query(Criteria.where("ent_id").is(ent_id).and("seqno").in(list_seq));
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			upt.set("nsta", 2022L);
			upt.set("tmdd", utctime);
			if (storage.count(query, EvtScopeItemBean.class) <= 0L) {
				return 0;
			} else {
				return storage.update(query, upt, EvtScopeItemBean.class);
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 延期特定部分Event
	 * 
	 * @return
	 */
	protected int doDelayModelSingle(Query query, EvtScopeItemBean item) throws Exception {
		// Writes only the time fields that are non-empty on item, but always writes tmdd. An item
		// with all empty fields therefore still refreshes tmdd on every matching row.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			if (!StringUtils.isEmpty(item.getSta_date()))
				upt.set("sta_date", item.getSta_date());
			if (!StringUtils.isEmpty(item.getEnd_date()))
				upt.set("end_date", item.getEnd_date());
			if (!StringUtils.isEmpty(item.getSta_time()))
				upt.set("sta_time", item.getSta_time());
			if (!StringUtils.isEmpty(item.getEnd_time()))
				upt.set("end_time", item.getEnd_time());
			if (!StringUtils.isEmpty(item.getWeeklist()))
				upt.set("weeklist", item.getWeeklist());
			upt.set("tmdd", utctime);
			if (storage.count(query, EvtScopeItemBean.class) <= 0L) {
				return 0;
			} else {
				return storage.update(query, upt, EvtScopeItemBean.class);
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 延期特定部分Event 新增
	 * 
	 * @return
	 */
	protected int doDelayModelSingle(Query query, List<EvtTimePeriod> periods) throws Exception {
		// Replaces the matching item rows with one new row per period. All matches get nsta 2023,
		// then a clone of the first match is inserted for each period with a fresh seqno. A null
		// or empty list returns 0 before storage is opened.
		if (StringUtils.isEmpty(periods)) {
			return 0;
		}
		if (periods.size() <= 0) {
			return 0;
		}
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			// limit(1) fetches a single template row, and the caller's Query object is changed in
			// place.
			query.limit(1);
			EvtScopeItemBean itemOne = storage.selectOne(query, EvtScopeItemBean.class);
			if(StringUtils.isEmpty(itemOne)) {
				return 0;				
			}
			// Limit 0 clears the limit, so the status update below reaches every matching row and
			// not just the template.
			query.limit(0);
			Update upt = new Update();
			upt.set("nsta", 2023L);
			upt.set("tmdd", utctime);
			storage.update(query, upt, EvtScopeItemBean.class);
			for (int i = 0; i < periods.size(); i++) {
				EvtScopeItemBean itemNew = itemOne.clone();
				itemNew.setSta_date(periods.get(i).getSta_date());
				itemNew.setEnd_date(periods.get(i).getEnd_date());
				itemNew.setSta_time(periods.get(i).getSta_time());
				itemNew.setEnd_time(periods.get(i).getEnd_time());
				itemNew.setWeeklist(periods.get(i).getWeeklist());
				itemNew.setSeqno(UniqueID.getUniqueID());
				itemNew.setTmdd(utctime);
				storage.insert(itemNew);
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
		// The result is the number of periods, not rows. For example, three matching rows and two
		// periods give three rows at 2023, two inserted rows and a return of 2.
		return periods.size();
	}

	/**
	 * 更新单据主表维时间戳
	 */
	protected void doRefreshEventTime(long ent_id, String billid) throws Exception {
		// Touches tmdd on the bill's main row at nsta 2021 and writes nothing else.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			upt.set("tmdd", utctime);
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billid").is(billid).and("nsta").is(2021L);
			Query query = new Query(criteria);
			if (storage.count(query, EvtMainBean.class) > 0)
				storage.update(query, upt, EvtMainBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 更新单据主表维时间戳
	 */
	protected void doRefreshEventTime(long ent_id, long evt_id) throws Exception {
		// Same refresh, keyed by eid instead of billid.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			upt.set("tmdd", utctime);
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid").is(evt_id).and("nsta").is(2021L);
			Query query = new Query(criteria);
			if (storage.count(query, EvtMainBean.class) > 0)
				storage.update(query, upt, EvtMainBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 更新单据主表维时间戳 批量
	 */
	protected void doRefreshEventTimeBatch(long ent_id, HashSet<Long> list_eid) throws Exception {
		// Batch form over a set of eids. An empty set matches nothing.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			long utctime = getTimestamp(storage);
			Update upt = new Update();
			upt.set("tmdd", utctime);
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid").in(list_eid).and("nsta").is(2021L);
			Query query = new Query(criteria);
			if (storage.count(query, EvtMainBean.class) > 0)
				storage.update(query, upt, EvtMainBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 计算促销维度
	 * 
	 * @return
	 * @throws Exception
	 */
	protected String createDimenKey(EvtScopeItemBean itemscope) throws Exception {
		// Builds the dimension key that InsertEvent and increaseitem store in cstr2. Codemode "0"
		// short-circuits to "0".
		if ("0".equals(itemscope.getCodemode())) {
			return "0";
		}
		// When calcConfig lists matchDimen, any codemode not in it (compared ignoring case)
		// collapses to the wildcard key "%". Without a list, every codemode is expanded.
		if (calcConfig != null && calcConfig.getMatchDimen() != null) {
			boolean exist = false;
			for (String str : calcConfig.getMatchDimen()) {
				if (itemscope.getCodemode().equalsIgnoreCase(str)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				return "%";
			}
		}
		// Each non-'0' position i of codemode names the field mapDimension[i] (0 is tag_code5, 9
		// is goods_code), read from the bean's JSON form, and an empty value becomes "%". A set
		// position past index 9 throws ArrayIndexOutOfBoundsException. Example: "0000000101" with
		// gz_code "G1" and goods_code "A1" gives "0000000101-G1-A1".
		String dimenkey = itemscope.getCodemode();
		JSONObject json = (JSONObject) JSON.toJSON(itemscope);
		for (int i = 0; i < itemscope.getCodemode().length(); i++) {
			char flag = itemscope.getCodemode().charAt(i);
			if (flag != '0') {
				String key = mapDimension[i];
				Object obj = json.get(key);
				if (StringUtils.isEmpty(obj)) {
					obj = "%";
				}
				dimenkey = dimenkey + "-" + obj;
			}
		}
		// A single set position with an empty value is treated as no dimension and returns "0".
		// For example, "0000000001" with no goods_code first builds "0000000001-%".
		if (dimenkey.equalsIgnoreCase(itemscope.getCodemode() + "-%")) {
			dimenkey = "0";
		}
		return dimenkey;
	}

	/**
	 * Builds a key from the set codemode positions, scanned from the last index down. Each one is
	 * written as index-value and joined by '-'. Null values are skipped, and an empty result
	 * becomes "F".
	 */
	protected String createDupKey(EvtScopeItemBean itemscope) throws Exception {
		String DimKey = null;
		String codemode = itemscope.getCodemode();
		Field itemfld;
		StringBuilder str = new StringBuilder();
		// goods_code is at index 9, the first position visited for a ten-character codemode, so
		// when that position is set the scan stops right after it. For example, "0000000001" with
		// goods_code "A1" gives "9-A1".
		for (int i = codemode.length() - 1; i >= 0; i--) {
			char flag = codemode.charAt(i);
			if (flag != '0') {
				String fieldName = mapDimension[i];
				try {
					itemfld = AbstractEntityBean.fetchDeclaredField(EvtScopeItemBean.class, fieldName);
					Object value = itemfld.get(itemscope);
					if (value != null) {
						if (i != codemode.length() - 1)
							str.append('-');
						str.append(i);
						str.append('-');
						str.append(value);
					}
				} catch (Exception ex) {
					break; // 直接跳出for结构
				}
				// 商品维度 停止
				if (fieldName.equalsIgnoreCase("goods_code"))
					break;
			}
		}
		// Whatever was appended before a reflection failure is kept, since the catch only leaves
		// the loop.
		DimKey = str.toString();
		if (StringUtils.isEmpty(DimKey)) {
			DimKey = "F";
		}
		return DimKey;
	}

	/**
	 * 插入数据到数据库
	 * 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void InsertEvent(EvtMainBean event) throws Exception {
		// Stamps and writes a full event. Every child row gets a fresh seqno (policies and ladders
		// keep supplied ids), plus the event's eid, ent_id, evt_scd, corp_id and billid, and one
		// timestamp for tcrd and tmdd. The rows are then written per slice.
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			// 生成促销ID
			long eid = getEventId(event.getEnt_id());
			String billid = event.getBillid();
			long utctime = getTimestamp(storage);
			// policy_id is carried out of the policy loop, so every item and every item-level
			// limit gets the pid of the last policy, or 0 when there are none. For example,
			// policies with pid 11 and 22 leave all items pointing at 22.
			long policy_id = 0, ladder_id;

			event.setEid(eid);
			event.setTmdd(utctime);
			event.setTcrd(utctime);
			// Open-ended ranges default to a fixed lower bound and SYSENDDATE, and elevel defaults
			// to 0.
			event.setSta_date(DataUtils.nvl(event.getSta_date(), "1900-01-01"));
			event.setEnd_date(DataUtils.nvl(event.getEnd_date(), SYSENDDATE));
			event.setElevel(DataUtils.nvl(event.getElevel(), 0));

			// org
			List<EvtScopeOrgBean> list_orgs = new ArrayList<EvtScopeOrgBean>();
			// cons
			List<EvtScopeConsBean> list_cons = new ArrayList<EvtScopeConsBean>();
			// pays
			List<EvtScopePayBean> list_pays = new ArrayList<EvtScopePayBean>();
			// limit->items
			List<EvtPolicyLimitBean> list_limit = new ArrayList<EvtPolicyLimitBean>();
			// items
			List<EvtScopeItemBean> list_items = new ArrayList<EvtScopeItemBean>();
			// policy
			List<EvtPolicyBean> list_policy = new ArrayList<EvtPolicyBean>();
			// 阶梯
			List<EvtPolicyLadderBean> list_ladder = new ArrayList<EvtPolicyLadderBean>();
			// 赠品
			List<EvtResultGiftBean> list_gifts = new ArrayList<EvtResultGiftBean>();
			// 券
			List<EvtResultCouponBean> list_result = new ArrayList<EvtResultCouponBean>();

			// 组织
			if (!StringUtils.isEmpty(event.getOrgs())) {
				// org_mode在比对org和items的时候需要用到 这里就check了
				CheckOrgs(event);
				// CheckOrgs has already filled org_mode before this stamping. org_code and
				// chl_code still default to "%" and joinmode to "Y".
				for (int i = 0; i < event.getOrgs().size(); i++) {
					EvtScopeOrgBean thisobj = event.getOrgs().get(i);
					thisobj.setSeqno(UniqueID.getUniqueID());
					thisobj.setEvt_id(eid);
					thisobj.setEnt_id(event.getEnt_id());
					thisobj.setEvt_scd(event.getEvt_scd());
					thisobj.setCorp_id(event.getCorp_id());
					thisobj.setOrg_code(DataUtils.nvl(thisobj.getOrg_code(), "%"));
					thisobj.setChl_code(DataUtils.nvl(thisobj.getChl_code(), "%"));
					thisobj.setJoinmode(DataUtils.nvl(thisobj.getJoinmode(), "Y"));
					thisobj.setBillid(billid);
					thisobj.setTcrd(utctime);
					thisobj.setTmdd(utctime);
					list_orgs.add(thisobj);
				}
			}
			// 会员
			if (!StringUtils.isEmpty(event.getCons())) {
				// check操作在这里操作 已经在前面解析的时候处理了 这里进行补充
				for (int i = 0; i < event.getCons().size(); i++) {
					// Member rows get the same defaults as in CheckCons, except that cons_rak
					// falls back to "ALL" here and cons_id is left as given.
					EvtScopeConsBean thisobj = event.getCons().get(i);
					thisobj.setSeqno(UniqueID.getUniqueID());
					thisobj.setEvt_id(eid);
					thisobj.setEnt_id(event.getEnt_id());
					thisobj.setEvt_scd(event.getEvt_scd());
					thisobj.setCorp_id(event.getCorp_id());
					thisobj.setCons_mode(DataUtils.nvl(thisobj.getCons_mode(), "100"));
					thisobj.setCons_rak(DataUtils.nvl(thisobj.getCons_rak(), "ALL"));
					thisobj.setCons_grp(DataUtils.nvl(thisobj.getCons_grp(), "%"));
					thisobj.setJoinmode(DataUtils.nvl(thisobj.getJoinmode(), "Y"));
					thisobj.setBillid(billid);
					thisobj.setTcrd(utctime);
					thisobj.setTmdd(utctime);
					list_cons.add(thisobj);
				}
			}
			// 支付方式
			if (!StringUtils.isEmpty(event.getPays())) {
				for (int i = 0; i < event.getPays().size(); i++) {
					EvtScopePayBean thisobj = event.getPays().get(i);
					thisobj.setSeqno(UniqueID.getUniqueID());
					thisobj.setEvt_id(eid);
					thisobj.setEnt_id(event.getEnt_id());
					thisobj.setEvt_scd(event.getEvt_scd());
					thisobj.setCorp_id(event.getCorp_id());
					thisobj.setBillid(billid);
					thisobj.setTcrd(utctime);
					thisobj.setTmdd(utctime);
					list_pays.add(thisobj);
				}
			}
			// 规则和阶梯
			if (!StringUtils.isEmpty(event.getPolicy())) {
				for (int i = 0; i < event.getPolicy().size(); i++) {
					EvtPolicyBean thisobj = event.getPolicy().get(i);
					// A supplied pid is kept, with a new id as the nvl fallback. Ladders, gifts,
					// coupons and limits under this policy all reference it.
					policy_id = DataUtils.nvl(thisobj.getPid(), UniqueID.getUniqueID());
					thisobj.setPid(policy_id);
					thisobj.setEvt_id(eid);
					thisobj.setEnt_id(event.getEnt_id());
					thisobj.setEvt_scd(event.getEvt_scd());
					thisobj.setCorp_id(event.getCorp_id());
					thisobj.setBillid(billid);
					thisobj.setTcrd(utctime);
					thisobj.setTmdd(utctime);
					boolean maxfb = false;
					// Condtype "6" is stored as "1", and every ladder under that policy is flagged
					// maxfb = 1.
					if ("6".equalsIgnoreCase(thisobj.getCondtype())) {
						thisobj.setCondtype("1");
						maxfb = true;
					}
					list_policy.add(thisobj);

					if (!StringUtils.isEmpty(thisobj.getLadder())) {
						for (int j = 0; j < thisobj.getLadder().size(); j++) {
							EvtPolicyLadderBean thisladder = thisobj.getLadder().get(j);
							// Ladder id rules: null or 0 gets a new id, -1 becomes 0, and any
							// other value is kept. Only ladders with an id above 0 are stored as
							// ladder rows, but their gifts, coupons and limits are still written
							// under ladder_id 0. For example, lid -1 with two gifts stores no
							// ladder and two gift rows under ladder 0.
							if (!StringUtils.isEmpty(thisladder.getLid()) && thisladder.getLid() != 0) {
								// -1 认定为非阶梯 内部构造id=0 要往明细表里面写数据的用全局id
								if (thisladder.getLid() == -1L) {
									ladder_id = 0;
								} else {
									ladder_id = thisladder.getLid();
								}
							} else {
								ladder_id = UniqueID.getUniqueID();
							}
							thisladder.setLid(ladder_id);
							thisladder.setPolicy_id(policy_id);
							thisladder.setEvt_id(eid);
							thisladder.setEnt_id(event.getEnt_id());
							thisladder.setEvt_scd(event.getEvt_scd());
							thisladder.setCorp_id(event.getCorp_id());
							thisladder.setBillid(billid);
							thisladder.setTcrd(utctime);
							thisladder.setTmdd(utctime);
							if (maxfb) {
								thisladder.setMaxfb(1);
							}
							if (ladder_id > 0) {
								list_ladder.add(thisladder);
							}

							if (!StringUtils.isEmpty(thisladder.getGifts())) {
								for (int k = 0; k < thisladder.getGifts().size(); k++) {
									EvtResultGiftBean thisladdetail = thisladder.getGifts().get(k);
									thisladdetail.setSeqno(UniqueID.getUniqueID());
									thisladdetail.setEvt_id(eid);
									thisladdetail.setEnt_id(event.getEnt_id());
									thisladdetail.setEvt_scd(event.getEvt_scd());
									thisladdetail.setCorp_id(event.getCorp_id());
									thisladdetail.setPolicy_id(policy_id);
									thisladdetail.setLadder_id(ladder_id);
									thisladdetail.setBillid(billid);
									thisladdetail.setTcrd(utctime);
									thisladdetail.setTmdd(utctime);
									list_gifts.add(thisladdetail);
								}
							}
							if (!StringUtils.isEmpty(thisladder.getResults())) {
								for (int k = 0; k < thisladder.getResults().size(); k++) {
									EvtResultCouponBean thisladdetail = thisladder.getResults().get(k);
									thisladdetail.setSeqno(UniqueID.getUniqueID());
									thisladdetail.setEvt_id(eid);
									thisladdetail.setEnt_id(event.getEnt_id());
									thisladdetail.setEvt_scd(event.getEvt_scd());
									thisladdetail.setCorp_id(event.getCorp_id());
									thisladdetail.setPolicy_id(policy_id);
									thisladdetail.setLadder_id(ladder_id);
									thisladdetail.setBillid(billid);
									thisladdetail.setTcrd(utctime);
									thisladdetail.setTmdd(utctime);
									list_result.add(thisladdetail);
								}
							}
							if (!StringUtils.isEmpty(thisladder.getLimits())) {
								for (int k = 0; k < thisladder.getLimits().size(); k++) {
									EvtPolicyLimitBean thisladdetail = thisladder.getLimits().get(k);
									thisladdetail.setSeqno(UniqueID.getUniqueID());
									thisladdetail.setEvt_id(eid);
									thisladdetail.setEnt_id(event.getEnt_id());
									thisladdetail.setEvt_scd(event.getEvt_scd());
									thisladdetail.setCorp_id(event.getCorp_id());
									thisladdetail.setPolicy_id(policy_id);
									thisladdetail.setLadder_id(ladder_id);
									thisladdetail.setBillid(billid);
									thisladdetail.setTcrd(utctime);
									thisladdetail.setTmdd(utctime);
									list_limit.add(thisladdetail);
								}
							}

						}
					}
				}
			}
			// 范围
			if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i < event.getItems().size(); i++) {
					// Items keep their own dimension fields. An empty org_code is set to null
					// rather than left as an empty string.
					EvtScopeItemBean thisobj = event.getItems().get(i);
					thisobj.setSeqno(UniqueID.getUniqueID());
					thisobj.setEvt_id(eid);
					thisobj.setEnt_id(event.getEnt_id());
					thisobj.setEvt_scd(event.getEvt_scd());
					if (StringUtils.isEmpty(thisobj.getOrg_code())) {
						thisobj.setOrg_code(null);
					}
					thisobj.setCorp_id(event.getCorp_id());
					thisobj.setPolicy_id(policy_id);
					thisobj.setBillid(billid);
					thisobj.setTcrd(utctime);
					thisobj.setTmdd(utctime);
					// The dimension key is computed after stamping, and the item's codemode must
					// be set because createDimenKey reads it.
					thisobj.setCstr2(createDimenKey(thisobj));
					list_items.add(thisobj);
					// 特价和会员价要生成limit单据
					if (event.getEgroup().equalsIgnoreCase("PREFE") || event.getEgroup().equalsIgnoreCase("VIP")) {
						// Item-level limit rows are made only for bills whose egroup is PREFE or
						// VIP, so egroup must be non-null here; InitEventMain sets it from the
						// definition.
						EvtScopeItemBean item = thisobj;
						// Items with no positive popmax value skip the limit. continue only skips
						// limit creation, because nothing follows it in the loop.
						if (!(item.getPopmax_cons_day() > 0D || item.getPopmax_cons_tot() > 0D || item.getPopmax_day() > 0D || item.getPopmax_tot() > 0D)) 
							continue;
						EvtPolicyLimitBean limits = new EvtPolicyLimitBean();
						limits.setSeqno(UniqueID.getUniqueID());
						limits.setEvt_id(eid);
						limits.setEnt_id(event.getEnt_id());
						limits.setEvt_scd(event.getEvt_scd());
						limits.setCorp_id(event.getCorp_id());
						limits.setLimit_mode("ITEM");
						limits.setPolicy_id(policy_id);
						limits.setLadder_id(0);
						limits.setBillid(billid);
						// cop_type holds the item's seqno as text, which links the limit row to
						// the item. ladder_id 0 keeps it out of any ladder.
						limits.setCop_type(String.valueOf(item.getSeqno()));
						limits.setCons_day_popsl(item.getPopmax_cons_day());
						limits.setCons_popsl(item.getPopmax_cons_tot());
						limits.setDay_popsl(item.getPopmax_day());
						limits.setTot_popsl(item.getPopmax_tot());
						limits.setTcrd(utctime);
						limits.setTmdd(utctime);
						list_limit.add(limits);
					}
				}
			}

			// getSliceList derives the target slices from the org rows, and the write block runs
			// once per slice. Items and orgs are filtered to that slice, while the other lists are
			// written in full each time. With no slices, nothing is written.
			Set<String> slices = getSliceList(list_orgs);
			for(String slice : slices) {
				if(!NOT_EFFECT.equalsIgnoreCase(slice)) {
					// A NOT_EFFECT slice leaves the current slice setting as it was for that pass.
					SliceBase.setCurrentSlice(slice);
				}
				// 批量插入集合
				batchInsert((FMybatisTemplate) storage, EvtScopeItemBean.class, filterItemsSliceData(list_items,slice));
				batchInsert((FMybatisTemplate) storage, EvtPolicyBean.class, list_policy);
				batchInsert((FMybatisTemplate) storage, EvtPolicyLadderBean.class, list_ladder);
				batchInsert((FMybatisTemplate) storage, EvtPolicyLimitBean.class, list_limit);
				batchInsert((FMybatisTemplate) storage, EvtResultCouponBean.class, list_result);
				batchInsert((FMybatisTemplate) storage, EvtResultGiftBean.class, list_gifts);
				batchInsert((FMybatisTemplate) storage, EvtScopeOrgBean.class, filterOrgsSliceData(list_orgs,slice));
				batchInsert((FMybatisTemplate) storage, EvtScopeConsBean.class, list_cons);
				batchInsert((FMybatisTemplate) storage, EvtScopePayBean.class, list_pays);
				// The main event is inserted inside the loop, so it is written once for each
				// slice.
				storage.insert(event);				
			}
			//切换回来是为了把Item数据写回原库
			SliceBase.setCurrentSlice(null);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	protected EvtMainBean createBeanFromJSON(ServiceSession session, JSONObject jsonparam) {
		// Serializes and reparses the JSON to get a fresh EvtMainBean. ent_id falls back to the
		// session's when the parsed value is null.
		EvtMainBean event = JSONObject.parseObject(jsonparam.toJSONString(), EvtMainBean.class);
		if (StringUtils.isEmpty(event.getEnt_id()))
			event.setEnt_id(session.getEnt_id());
		return event;
	}

	/**
	 * 解析前操作-- 如果不是修改单据则根据参数进行替换
	 * 
	 * @param event
	 * @throws Exception
	 */
	protected void preProcessModel(EvtMainBean event) throws Exception {
		// 普通单据
		if (event.getBillid().indexOf("-") < 0) {
			// 取消单号相同的单据
			doCancelEvent(event.getEnt_id(), event.getBillid());
		} else {
			// A billid without '-' cancels any live bill with the same id. With a suffix, only "1"
			// cancels, and the id is cut to the part before the first '-': "B100-1" cancels B100
			// and continues as "B100", while "B100-2" continues as "B100" without cancelling. Text
			// must follow the '-', because "B100-" splits to a single part and str_list[1] throws.
			String[] str_list = event.getBillid().split("-");
			if (str_list[1].equals("1")) {
				// 有1标识是单据错误需要更新
				doCancelEvent(event.getEnt_id(), str_list[0]);
			}
			event.setBillid(str_list[0]);
		}
	}

	/**
	 * 解析前操作 拆维度
	 * 
	 * @param event
	 * @throws Exception
	 */
	protected void preProcessDimension(EvtMainBean event, PopDefineBean popDefine, Callback callback) throws Exception {
		// Runs one pass per distinct codemode among the joinmode "Y" items, in first-seen order.
		// Each pass sets the event's items to that group plus clones of every non-"Y" item, runs
		// InitEventMain with the codemode, then the callback. Example: A(Y,m1), B(Y,m2), C(N),
		// D(Y,m1) gives the passes [A, D, C'] and [B, C'].
		Set<String> hvexec = new HashSet<String>();
		event.getItems();
		List<EvtScopeItemBean> exec = null;
		// The original list is held here, so replacing the event's items inside the loop does not
		// change what is iterated. After the call the event holds the last group. Every item's
		// joinmode must be non-null.
		List<EvtScopeItemBean> items = event.getItems();
		List<EvtScopeItemBean> exceps = new ArrayList<EvtScopeItemBean>();
		EvtScopeItemBean item;
		String codemode;
		boolean execed = false;
		if (!StringUtils.isEmpty(items)) {
			for (int i = 0; i < items.size(); i++) {
				if (!items.get(i).getJoinmode().equalsIgnoreCase("Y")) {
					exceps.add(items.get(i));
				}
			}
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				if (item.getJoinmode().equalsIgnoreCase("Y")) {
					codemode = item.getCodemode();

					execed = false;
					if (hvexec.contains(codemode))
						execed = true;
					if (!execed) {
						hvexec.add(codemode);
						exec = new ArrayList<EvtScopeItemBean>();
						exec.add(item);
						for (int j = i + 1; j < items.size(); j++) {
							EvtScopeItemBean itemj = items.get(j);
							if (itemj.getJoinmode().equalsIgnoreCase("Y") && codemode.equals(itemj.getCodemode())) {
								exec.add(itemj);
							}
						}
						for (int j = 0; j < exceps.size(); j++) {
							// Each pass gets its own clone objects for the excluded items rather
							// than sharing the originals.
							exec.add(exceps.get(j).clone());
						}
						event.setItems(exec);
						InitEventMain(event, popDefine, codemode);
						callback.execute();
					}
				}

			}
		}
	}

	/**
	 * Returns how many main rows of the bill are at nsta 2021.
	 */
	private long doCheckExists(long ent_id, String billid) {
		boolean result = false;
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations(); // 创建MONGODB连接对象
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billid").is(billid).and("nsta").is(2021L);
			Query query = new Query(criteria);
			return storage.count(query, EvtMainBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 解析前操作 拆组 items拆时间段
	 * 
	 * @param event
	 * @throws Exception
	 */
	protected void CheckPeriod(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		// Applies the event's periods to its own item list.
		CheckPeriod(event.getItems(), event.getPeriod(), popDefine);
	}

	/**
	 *  items拆时间段
	 * 
	 * @throws Exception
	 */
	protected void CheckPeriod(List<EvtScopeItemBean> items,  List<EvtTimePeriod> periods, PopDefineBean popDefine) throws Exception {

		// Turns each item into one row per merged period. The first period is written into the
		// item itself, and each further period into a clone appended after the loop, so the loop
		// never visits the clones. For example, two items and three periods end as six items, with
		// the originals first. The items list must be modifiable.
		List<EvtScopeItemBean> newitems = new ArrayList<EvtScopeItemBean>();
		EvtScopeItemBean item, newitem;
		List<EvtTimePeriod> periodss = getmergeperiod(periods, popDefine);

		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			//此处有bug，如果原来没有时间段，则一定要加上一个空的objectperiod
			//否则会直接页面上的时间作为统一的时间，其他时间段是没有的
			if (StringUtils.isEmpty(periodss)) {
				// With no periods (null from getmergeperiod), each item keeps its own range, and
				// missing bounds get whole-day defaults. weeklist is left untouched in this
				// branch.
				item.setSta_date(DataUtils.nvl(item.getSta_date(), "1900-01-01"));
				item.setEnd_date(DataUtils.nvl(item.getEnd_date(), SYSENDDATE));
				item.setSta_time(DataUtils.nvl(item.getSta_time(), "00:00"));
				item.setEnd_time(DataUtils.nvl(item.getEnd_time(), "23:59"));				
			} else {
				for (int j = 0; j < periodss.size(); j++) {
					if (j != 0) {
						// Clones are taken after period 0 has been written into the item and are
						// then overwritten with period j, so any field not set here comes from the
						// item.
						newitem = item.clone();
						newitem.setSta_date(DataUtils.nvl(periodss.get(j).getSta_date(), "1900-01-01"));
						newitem.setSta_time(DataUtils.nvl(periodss.get(j).getSta_time(), "00:00"));
						newitem.setEnd_date(DataUtils.nvl(periodss.get(j).getEnd_date(), SYSENDDATE));
						newitem.setEnd_time(DataUtils.nvl(periodss.get(j).getEnd_time(), "23:59"));
						newitem.setWeeklist(DataUtils.nvl(periodss.get(j).getWeeklist(), "%"));
						newitems.add(newitem);						
					} else {
						item.setSta_date(DataUtils.nvl(periodss.get(j).getSta_date(), "1900-01-01"));
						item.setSta_time(DataUtils.nvl(periodss.get(j).getSta_time(), "00:00"));
						item.setEnd_date(DataUtils.nvl(periodss.get(j).getEnd_date(), SYSENDDATE));
						item.setEnd_time(DataUtils.nvl(periodss.get(j).getEnd_time(), "23:59"));
						item.setWeeklist(DataUtils.nvl(periodss.get(j).getWeeklist(), "%"));					
					}
				}
			}
		}
		if (newitems.size() > 0) {
			items.addAll(newitems);
		}
	}

	/**
	 * 解析前操作
	 * 
	 * @param event
	 */
	protected void CheckCons(EvtMainBean event, String cons_rak) {
		// When cons are present, each entry's missing fields are defaulted, and cons_rak falls
		// back to the caller's value.
		EvtScopeConsBean cons;
		if (!StringUtils.isEmpty(event.getCons())) {
			for (int i = 0; i < event.getCons().size(); i++) {
				cons = event.getCons().get(i);
				cons.setCons_mode(DataUtils.nvl(cons.getCons_mode(), "100"));
				cons.setCons_rak(DataUtils.nvl(cons.getCons_rak(), cons_rak));
				cons.setCons_grp(DataUtils.nvl(cons.getCons_grp(), "%"));
				cons.setCons_id(DataUtils.nvl(cons.getCons_id(), "%"));
				cons.setJoinmode(DataUtils.nvl(cons.getJoinmode(), "Y"));
			}
		} else {
			// A null cons list is replaced by a single catch-all member row. An empty non-null
			// list stays empty, because isEmpty only tests for null.
			List<EvtScopeConsBean> cons_list = new ArrayList<EvtScopeConsBean>();
			cons = new EvtScopeConsBean();
			cons.setCons_mode("100");
			cons.setCons_rak(cons_rak);
			cons.setCons_grp("%");
			cons.setCons_id("%");
			cons.setJoinmode("Y");
			cons_list.add(cons);
			event.setCons(cons_list);
		}

	}

	/**
	 * 解析前操作
	 * 
	 * @param event
	 */
	protected void CheckOrgs(EvtMainBean event) {
		// org_mode is derived only when absent, from which of channel and org are wildcards: both
		// "%" gives "0", only channel "%" gives "0001", only org "%" gives "0010", and neither
		// gives "0011". A null org list stays null.
		EvtScopeOrgBean orgs;
		if (!StringUtils.isEmpty(event.getOrgs())) {
			for (int i = 0; i < event.getOrgs().size(); i++) {
				orgs = event.getOrgs().get(i);
				orgs.setChl_code(DataUtils.nvl(orgs.getChl_code(), "%"));
				orgs.setOrg_code(DataUtils.nvl(orgs.getOrg_code(), "%"));
				// 第一次创建的时候
				if (StringUtils.isEmpty(orgs.getOrg_mode())) {
					if ("%".equals(orgs.getChl_code()) && "%".equals(orgs.getOrg_code())) {
						orgs.setOrg_mode("0");
					} else if ("%".equals(orgs.getChl_code())) {
						orgs.setOrg_mode("0001");
					} else if ("%".equals(orgs.getOrg_code())) {
						orgs.setOrg_mode("0010");
					} else {
						orgs.setOrg_mode("0011");
					}
				}
				orgs.setJoinmode(DataUtils.nvl(orgs.getJoinmode(), "Y"));
			}
		}

	}

	/**
	 * 初始化备注哪里的一些默认值
	 * 
	 * @param event
	 * @param popDefine
	 * @param dim
	 * @throws Exception
	 */
	protected void InitEventMain(EvtMainBean event, PopDefineBean popDefine, String dim) throws Exception {
		// Fills the dictionaries on first use.
		if (dictdetailVal.size() < 1 || dictdetailVal.isEmpty()) {
			loadDictFromDB();
		}
		if (StringUtils.isEmpty(popDefine))
			throw new Exception("查找促销默认定义信息失败！");
		// Lookup order for the priority offset: first the dimension as a ddcode. Next, if that is
		// missing or dim is longer than eight characters, the dimension as a ddvalue. If still
		// missing or empty, the "COMBO" entry is used, and with none of them dem stays 0.
		Object s = dictdetailVal.get(dim);
		// 统一维度标识
		if (s == null || dim.length() > 8) {
			s = dictdetailUnif.get(dim);
		}
		if (s == null || StringUtils.isEmpty(s)) {
			s = dictdetailVal.get("COMBO");
		}
		int dem = 0;
		if (s != null && !StringUtils.isEmpty(s)) {
			// The order number must be numeric text, or Integer.parseInt throws.
			dem = Integer.parseInt(s.toString());
		}
		// 多层组合优先级设置为最高 高于多品
		if (dim.length() > 8) {
			// pri is the definition's pri times 100 plus dem, so 3 and 12 give 312. Dimensions
			// longer than eight characters always overwrite pri, while shorter ones only fill a
			// null or zero pri. A ten-character codemode such as "0000000001" always takes the
			// long branch.
			event.setPri(popDefine.getPri() * 100 + dem);
		} else {
			if (StringUtils.isEmpty(event.getPri()) || 0 == event.getPri())
				event.setPri(popDefine.getPri() * 100 + dem);
		}
		// egroup is always replaced by the definition's typegroup. etype is filled only when
		// absent, and gets "_" plus yhcode appended when yhcode is set.
		event.setEgroup(popDefine.getTypegroup());
		if (StringUtils.isEmpty(event.getEtype())) {
			if (StringUtils.isEmpty(event.getYhcode())) {
				event.setEtype(popDefine.getEtype());
			} else {
				event.setEtype(popDefine.getEtype().concat("_").concat(event.getYhcode()));
			}
		}
		event.setElevel(DataUtils.nvl(event.getElevel(), 0));
		if (dim.length() > 8) {
			// Long dimensions are stored as their ddcode via the reverse map, or as "COMBO" when
			// the value is unknown. Short ones are stored as given.
			String ddim = MapUtils.getString(dictdetailRVal, dim, "");
			event.setDimension(StringUtils.isEmpty(ddim) ? "COMBO" : ddim);
		} else {
			event.setDimension(dim);
		}
	}

	/**
	 * 根据laddersl、ladderje、ladderpop拆分单据
	 * 
	 * 
	 * @param items
	 * @return
	 */
	protected Map<String, List<EvtScopeItemBean>> splitByLadder(List<EvtScopeItemBean> items) {
		// Groups items by a key built from laddersl, ladderje and ladderpop, each written as its
		// number or as "NULL" when null or zero. For example, 2.0, 0 and null give
		// "2.0-NULL-NULL".
		Map<String, List<EvtScopeItemBean>> result = new HashMap<String, List<EvtScopeItemBean>>();
		List<EvtScopeItemBean> except = new ArrayList<EvtScopeItemBean>();
		String laddersl = null, ladderje = null, ladderpop = null, ladderkey = null;
		for (EvtScopeItemBean it : items) {
			if (!StringUtils.isEmpty(it.getLaddersl()) && it.getLaddersl() != 0d) {
				laddersl = String.valueOf(it.getLaddersl());
			} else {
				laddersl = "NULL";
			}
			if (!StringUtils.isEmpty(it.getLadderje()) && it.getLadderje() != 0d) {
				ladderje = String.valueOf(it.getLadderje());
			} else {
				ladderje = "NULL";
			}
			if (!StringUtils.isEmpty(it.getLadderpop()) && it.getLadderpop() != 0d) {
				ladderpop = String.valueOf(it.getLadderpop());
			} else {
				ladderpop = "NULL";
			}
			ladderkey = laddersl.concat("-").concat(ladderje).concat("-").concat(ladderpop);
			// Items with no ladder value and joinmode "N" are set aside and appended to every
			// group afterwards. A joinmode "N" item with ladder values forms or joins a group like
			// any other. If every item is set aside, the result is empty.
			if (ladderkey.equalsIgnoreCase("NULL-NULL-NULL") && it.getJoinmode().equalsIgnoreCase("N")) {
				except.add(it);
			} else {
				if (result.containsKey(ladderkey)) {
					result.get(ladderkey).add(it);
				} else {
					List<EvtScopeItemBean> list = new ArrayList<EvtScopeItemBean>();
					list.add(it);
					result.put(ladderkey, list);
				}
			}
		}
		if (except != null && except.size() > 0) {
			for (String key : result.keySet()) {
				result.get(key).addAll(except);
			}
		}
		return result;
	}

	protected Map<String, List<EvtScopeItemBean>> splitByLadder(List<EvtScopeItemBean> items, String keys) {
		Map<String, List<EvtScopeItemBean>> result = new HashMap<String, List<EvtScopeItemBean>>();
		// Returns null, not an empty map, for a null or empty list.
		if (StringUtils.isEmpty(items) || (!StringUtils.isEmpty(items) && items.size() == 0)) {
			return null;
		}
		List<EvtScopeItemBean> waititems = new ArrayList<EvtScopeItemBean>();
		List<EvtScopeItemBean> exceptitems = new ArrayList<EvtScopeItemBean>();
		// joinmode "N" items are held back and appended to every group at the end. joinmode must
		// be non-null.
		for(EvtScopeItemBean item : items) {
			if(item.getJoinmode().equals("N")) {
				exceptitems.add(item);
			} else {
				waititems.add(item);
			}
		}
		for (EvtScopeItemBean item : waititems) {
			JSONObject json = Utils.toNormalJSONObject(item);
			// With no keys, the whole original list (exceptions included) is returned under "___"
			// as soon as the first non-"N" item is seen. If all items are "N", the map comes back
			// empty.
			if (StringUtils.isEmpty(keys)) {
				result.put("___", items);
				return result;
			} else {
				String key_row = "";
				// keys is a comma list of field:type pairs. S appends the string value and N the
				// number as a double, each followed by "_", so "laddersl:N,policy_type:S" with 2
				// and "A" gives "2.0_A_". Each pair needs a ':', and other types add nothing.
				for (String keymemo : keys.split(",")) {
					String key = keymemo.split(":")[0];
					String datatype = keymemo.split(":")[1];
					if (datatype.equals("S")) {
						key_row = key_row + MapUtils.getString(json, key, "") + "_";
					} else if (datatype.equals("N")) {
						key_row = key_row + MapUtils.getDouble(json, key, 0d) + "_";
					}
				}
				if (result.containsKey(key_row)) {
					result.get(key_row).add(item);
				} else {
					List<EvtScopeItemBean> list2 = new ArrayList<EvtScopeItemBean>();
					list2.add(item);
					result.put(key_row, list2);
				}
			}
		}
		for(String key : result.keySet()){
			result.get(key).addAll(exceptitems);
		}
		return result;
	}

	/**
	 * Reads a key made by the one-argument splitByLadder. The ladderpop part is ignored.
	 */
	protected String getladderCondMode(String ladderKey) {
		String[] keys = ladderKey.split("-");
		double laddersl = 0;
		double ladderje = 0;
		if (keys == null || keys.length != 3) {
			return null;
		} else {
			if (!"NULL".equalsIgnoreCase(keys[0])) {
				laddersl = Double.valueOf(keys[0]);
			}
			if (!"NULL".equalsIgnoreCase(keys[1])) {
				ladderje = Double.valueOf(keys[1]);
			}
			// Both quantity and amount give "3", quantity only gives "1", amount only gives "2",
			// and neither gives "0"; "2.0-NULL-NULL" gives "1". A key that does not split into
			// exactly three parts gives null.
			if (laddersl != 0 && ladderje != 0) {
				return "3";
			} else if (laddersl != 0) {
				return "1";
			} else if (ladderje != 0) {
				return "2";
			} else {
				return "0";
			}
		}

	}

	/**
	 * Capitalizes only the first character, so "gz_code" becomes "Gz_code" and "get" plus the
	 * result names the bean getter. An empty string throws.
	 */
	public static String getColName(String src) {
		if (src != null) {
			StringBuffer sb = new StringBuffer(src);
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			return sb.toString();
		}
		return null;

	}

	/*------------------------------------------服务--------------------------------------------------
	/**
	 * 取消促销活动
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse cancelmodel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		try {
			// 获取单据信息
			long ent_id = getParamWithCheck(jsonparam, "ent_id", false, session.getEnt_id());
			// ent_id defaults to the session's value, and getParamWithCheck requires billid.
			String billid = getParamWithCheck(jsonparam, "billid", true, "");
			// Both outcomes are success responses: data is billid when the main row was cancelled,
			// and null when no live main row matched.
			if (doCancelEvent(ent_id, billid)) {
				return ServiceResponse.buildSuccess(billid);
			}
			return ServiceResponse.buildSuccess(null);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception, including a missing billid, becomes failure code 10000 with the
			// exception message.
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	/**
	 * Returns codemode unchanged when index is past its end. For example, "0000000001", 2, '1'
	 * gives "0010000001".
	 */
	protected String replaceCodeMode(String codemode, int index, char chr) {
		if (codemode.length() <= index) {
			return codemode;
		} else {
			StringBuilder sb = new StringBuilder(codemode);
			sb.setCharAt(index, chr);
			return sb.toString();
		}

	}

	/**
	 * 取消促销活动中的部分范围
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse cancelmodelsingle(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		try {
			// Each item selects the bill's live rows with equal dimension values and cancels them.
			// The per-item counts are summed; zero is a not-found failure, and otherwise the main
			// row's tmdd is refreshed.
			EvtMainBean event_c = createBeanFromJSON(session, jsonparam);
			EvtScopeItemBean item;
			int tot_rows = 0;
			DataUtils.checkNull(event_c.getBillid(), "billid");
			event_c.setEnt_id(DataUtils.nvl(event_c.getEnt_id(), session.getEnt_id()));
			DataUtils.checkNull(event_c.getItems(), "items");
			if (event_c.getItems().size() <= 0) {
				return ServiceResponse.buildFailure(session, "10000", "维度范围必须传入！");
			}
			for (int i = 0; i < event_c.getItems().size(); i++) {
				item = event_c.getItems().get(i);
				Criteria criteria = Criteria.where("ent_id").is(event_c.getEnt_id()).and("billid")
						.is(event_c.getBillid()).and("nsta").is(2021L);
				List<String> codes = new ArrayList<String>();
				codes.add(item.getCodemode());
				// The second codemode also matches rows that carry tag_code3 on top of the given
				// dimensions. tag_code3 is only constrained when the item's own codemode sets that
				// position.
				codes.add(replaceCodeMode(item.getCodemode(), 2, '1'));
				criteria = criteria.and("codemode").in(codes);
				for (int j = 0; j < item.getCodemode().length(); j++) {
					char flag = item.getCodemode().charAt(j);
					if (flag != '0') {
						String key = mapDimension[j];
						Object val = DataUtils
								.nvl(item.getClass().getMethod("get" + getColName(key)).invoke(item).toString(), "%");
						// Each dimension value is read through the getter named "get" plus
						// getColName(key) and compared as text.
						criteria = criteria.and(key).is(val);
					}
				}
				tot_rows += doCancelModelSingle(new Query(criteria));
			}
			if (tot_rows > 0)
				doRefreshEventTime(event_c.getEnt_id(), event_c.getBillid());
			if (tot_rows == 0) {
				return ServiceResponse.buildFailure(session, "10000", "未找到数据");
			}
			return ServiceResponse.buildSuccess(tot_rows);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	/**
	 * Runs a list of search filters over item rows, cancels every distinct seqno found in batches,
	 * then refreshes tmdd on the affected main rows in batches.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse cancelmodelbatch(ServiceSession session, JSONArray jsonarray) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonarray)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonarray instanceof JSONArray)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		try {
			JSONObject result = new JSONObject();
			int tot_rows = 0;
			if (jsonarray.size() <= 0) {
				return ServiceResponse.buildFailure(session, "10000", "必须传入明细！");
			}
			HashSet<Long> evts = new HashSet<Long>();
			HashSet<Long> seqs = new HashSet<Long>();
			List<EvtScopeItemBean> beans;

			for (int i = 0; i < jsonarray.size(); i++) {
				JSONObject item = jsonarray.getJSONObject(i);
				// ent_id and nsta 2021 are forced into each filter, overwriting caller values and
				// changing the passed objects.
				item.put("ent_id", session.getEnt_id());
				item.put("nsta", 2021L);
				// 只根据条件获取GUID即可
				beans = doSearch(item, EvtScopeItemBean.class, null);
				// The sets keep each seqno and evt_id once, even when several filters match the
				// same row.
				for (int j = 0; j < beans.size(); j++) {
					// 计算操作数量
					tot_rows++;
					// 记录调用修改主表
					seqs.add(beans.get(j).getSeqno());
					evts.add(beans.get(j).getEvt_id());
				}
			}
			int cnt = 0;
			HashSet<Long> list_seqs = new HashSet<Long>();
			for (Iterator<Long> it_seq = seqs.iterator(); it_seq.hasNext();) {
				list_seqs.add(it_seq.next());
				cnt++;
				// A batch is sent once it holds 101 entries (cnt passes 100), so 250 seqnos go out
				// as 101, 101 and 48.
				if (cnt > 100) {
					doCancelModelBatch(session.getEnt_id(), list_seqs);
					list_seqs.clear();
					cnt = 0;
				}
			}
			// 处理最后不足一批的数据
			if (!list_seqs.isEmpty()) {
				doCancelModelBatch(session.getEnt_id(), list_seqs);
			}

			cnt = 0;
			HashSet<Long> list_evts = new HashSet<Long>();
			for (Iterator<Long> it_evt = evts.iterator(); it_evt.hasNext();) {
				list_evts.add(it_evt.next());
				cnt++;
				if (cnt > 100) {
					doRefreshEventTimeBatch(session.getEnt_id(), list_evts);
					list_evts.clear();
					cnt = 0;
				}
			}
			if (!list_evts.isEmpty()) {
				doRefreshEventTimeBatch(session.getEnt_id(), list_evts);
			}

			// The response reports distinct cancelled item and event counts, not the number of
			// filter matches.
			result.put("items", seqs.size());
			result.put("evts", evts.size());
			return ServiceResponse.buildSuccess(result);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	/**
	 *修改单据失效期
	 * 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delaymodel_OLD(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		try {
			// 获取单据信息
			long ent_id = getParamWithCheck(jsonparam, "ent_id", false, session.getEnt_id());
			// ent_id defaults to the session's value. billid and end_date are required, end_time
			// is read through getParamWithCheck without being required, and the start values are
			// optional.
			String billid = getParamWithCheck(jsonparam, "billid", true, "");
			String sta_date = jsonparam.getString("sta_date");
			String end_date = getParamWithCheck(jsonparam, "end_date", true, "");
			String sta_time = jsonparam.getString("sta_time");
			String end_time = getParamWithCheck(jsonparam, "end_time", false, "");
			// Zero means no item rows were updated, which is reported as not found.
			int i = doDelayEventModel(ent_id, billid, sta_date, end_date, sta_time, end_time);
			if (i == 0) {
				return ServiceResponse.buildFailure(session, "10000", "未找到数据");
			}
			return ServiceResponse.buildSuccess(i);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse increaseitem(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		// Adds the request's items as joinmode "N" rows to every live main row of billid whose
		// end_date is today or later, with yyyy-MM-dd strings compared as text. Dates and policy
		// fields are borrowed from that event's existing items.
		FStorageOperations storage = null;
		try {
			long eid = 0;
			storage = this.getStorageOperations();
			Update upt = new Update();
			long utctime = getTimestamp(storage);
			//1. 校验单据是否存在 并且取出当前有效 或未来有效的查询比较优惠的数据
			Criteria criteria = Criteria.where("billid").is(jsonparam.get("billid")).and("end_date")
					.gte(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))
					.and("ent_id").is(session.getEnt_id()).and("nsta").is(2021L);
			Query query = new Query(criteria);
			List<EvtMainBean> eventList = storage.select(query, EvtMainBean.class);
			if (StringUtils.isEmpty(eventList) || eventList.size() < 1) {
				return ServiceResponse.buildFailure(session, "10000", "data not found!");
			}
			Criteria criteria1 = null;
			Query query1 = null;
			// The request is parsed again for each event, so each pass stamps its own item objects
			// with fresh seqnos.
			for (EvtMainBean srcEvent : eventList) {
				EvtMainBean transEvent = createBeanFromJSON(session, jsonparam);
				int i = 1;
				if (!StringUtils.isEmpty(srcEvent)) {
					eid = srcEvent.getEid();
					List<EvtScopeItemBean> items = transEvent.getItems();
					//2. 取原范围的起止日期及规则信息
					String sql = "select max(end_date) as end_date,min(sta_date) as sta_date,evt_scd,policy_id,policy_type,policy_group from "
							+ " m$eventscopeitem where ent_id = " + session.getEnt_id() + " and ";
					sql = sql + "evt_id=" + eid;
					// The aggregate row gives the earliest sta_date and latest end_date over the
					// event's stored items. The first returned row also supplies evt_scd and the
					// policy fields.
					List<Map<String, Object>> maps = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectList("mybatis.sql.select", sql);
					Map<String, Object> mitem = maps.get(0);

					for (EvtScopeItemBean item : items) {
						item.setSeqno(UniqueID.getUniqueID());
						item.setEvt_scd(Long.parseLong(mitem.get("evt_scd").toString()));
						item.setPolicy_id(Long.parseLong(mitem.get("policy_id").toString()));
						item.setPolicy_type(mitem.get("policy_type").toString());
						item.setPolicy_group(mitem.get("policy_group").toString());
						item.setSta_date(mitem.get("sta_date").toString());
						item.setEnd_date(mitem.get("end_date").toString());
						// New items are whole-day exclusions over the borrowed date range.
						// itemgroup is numbered from 1 again for each event.
						item.setRelation("0");
						item.setJoinmode("N");
						item.setSta_time("00:00");
						item.setEnd_time("23:59");
						item.setEvt_id(eid);
						//itemgroup 明细分组号 每个分组的优先级一致
						item.setItemgroup(i);
						i++;
						item.setEnt_id(srcEvent.getEnt_id());
						item.setCorp_id(srcEvent.getCorp_id());
						item.setBillid(srcEvent.getBillid());
						item.setTmdd(utctime);
						item.setTcrd(utctime);
						item.setCstr2(createDimenKey(item));
					}
				}
				//批量插入集合
				batchInsert((FMybatisTemplate) storage, EvtScopeItemBean.class, transEvent.getItems());
				// tmdd on the matching main row is refreshed after that event's items are
				// inserted.
				upt.set("tmdd", utctime);
				criteria1 = Criteria.where("eid").is(eid).and("billid").is(jsonparam.get("billid")).and("nsta")
						.is(2021L).and("ent_id").is(srcEvent.getEnt_id());
				query1 = new Query(criteria1);
				storage.update(query1, upt, EvtMainBean.class);
			}
			// Success always carries 0, however many rows were added.
			return ServiceResponse.buildSuccess(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delaymodelsingle_OLD(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		try {
			EvtMainBean event_c = createBeanFromJSON(session, jsonparam);
			EvtScopeItemBean item;
			DataUtils.checkNull(event_c.getBillid(), "billid");
			event_c.setEnt_id(DataUtils.nvl(event_c.getEnt_id(), session.getEnt_id()));
			DataUtils.checkNull(event_c.getItems(), "items");
			// 记录操作条数
			int tot_rows = 0;
			if (event_c.getItems().size() <= 0) {
				return ServiceResponse.buildFailure(session, "10000", "维度范围必须传入！");
			}
			for (int i = 0; i < event_c.getItems().size(); i++) {
				item = event_c.getItems().get(i);
				// A missing codemode defaults to the goods dimension only ("0000000001").
				item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
				Criteria criteria = Criteria.where("ent_id").is(event_c.getEnt_id()).and("billid")
						.is(event_c.getBillid()).and("nsta").is(2021L);
				criteria = criteria.and("codemode").is(item.getCodemode());
				for (int j = 0; j < item.getCodemode().length(); j++) {
					char flag = item.getCodemode().charAt(j);
					if (flag != '0') {
						String key = mapDimension[j];
						Object val = DataUtils
								.nvl(item.getClass().getMethod("get" + getColName(key)).invoke(item).toString(), "%");
						criteria = criteria.and(key).is(val);
					}
				}
				if (!StringUtils.isEmpty(event_c.getPeriod()) && event_c.getPeriod().size() > 0) {
					// 只有一个时间段时直接更新 多个时间段则新增
					if (event_c.getPeriod().size() == 1) {
						// One period updates the matching rows in place, with the period's values
						// taking precedence over the item's. Several periods replace the rows
						// through doDelayModelSingle(query, periods).
						item.setSta_date(DataUtils.nvl(event_c.getPeriod().get(0).getSta_date(), item.getSta_date()));
						item.setEnd_date(DataUtils.nvl(event_c.getPeriod().get(0).getEnd_date(), item.getEnd_date()));
						item.setSta_time(DataUtils.nvl(event_c.getPeriod().get(0).getSta_time(), item.getSta_time()));
						item.setEnd_time(DataUtils.nvl(event_c.getPeriod().get(0).getEnd_time(), item.getEnd_time()));
						item.setWeeklist(DataUtils.nvl(event_c.getPeriod().get(0).getWeeklist(), item.getWeeklist()));
						tot_rows += doDelayModelSingle(new Query(criteria), item);
					} else {
						tot_rows += doDelayModelSingle(new Query(criteria), event_c.getPeriod());
					}
				} else {
					// 不修改 直接延期即可
					tot_rows += doDelayModelSingle(new Query(criteria), item);
				}
			}
			if (tot_rows > 0)
				doRefreshEventTime(event_c.getEnt_id(), event_c.getBillid());
			return ServiceResponse.buildSuccess(tot_rows);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delaymodel(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		FStorageOperations storage  = null;
		boolean isexcute = false;
		try {
			// Shortens a whole bill to a new end date, with an optional end time, working on a
			// snapshot of its live item rows. Items that start too late are cancelled, then the
			// latest-ending eligible items get the new end. The main row gets tmdd and end_date
			// only when some item update ran.
			EvtMainBean event_c = createBeanFromJSON(session, jsonparam);
			DataUtils.checkNull(event_c.getBillid(), "billid");
			event_c.setEnt_id(DataUtils.nvl(event_c.getEnt_id(), session.getEnt_id()));
			String sta_date = jsonparam.getString("sta_date");
			String edate = getParamWithCheck(jsonparam, "end_date", true, "");
			String sta_time = jsonparam.getString("sta_time");
			String etime = getParamWithCheck(jsonparam, "end_time", false, "");
			Criteria criteria1 = Criteria.where("ent_id").is(event_c.getEnt_id()).and("billid")
					.is(event_c.getBillid()).and("nsta").is(2021L);
			storage = this.getStorageOperations();
			Query query = new Query(criteria1);
			List<EvtScopeItemBean> itemList = storage.select(query, EvtScopeItemBean.class);
			if (StringUtils.isEmpty(itemList) || itemList.size() < 1) {
				return ServiceResponse.buildFailure(session, "10000", "data not found!");
			}
			long utime = getTimestamp(storage);
			Set<Long> seqnoList = new HashSet<>();
			List<Long> areaCodes = new ArrayList<>();
			//1.过滤不生效的范围
			Update up = new Update();
			up.set("tmdd", utime);
			areaCodes = new ArrayList<>();
			String max_end_date = "";
			// Step one: items whose sta_date is after edate get nsta 2022.
			for (EvtScopeItemBean item : itemList) {
				String sta_date1 = item.getSta_date();
				int i1 = edate.compareTo(sta_date1);
				if (i1 < 0) {			
					up.set("nsta", 2022L);
					up.set("tmdd", utime);
					long seqno = item.getSeqno();
					if (!areaCodes.contains(seqno))
						areaCodes.add(seqno);
				}
			}
			Criteria c = Criteria.where("seqno").in(areaCodes);
			Query q = new Query(c);
			if (areaCodes.size() > 0) {
				isexcute = true;
				storage.update(q, up, EvtScopeItemBean.class);
			}
			//2.不带结束时间说明是全天有效的 不做etime的判断
			if (StringUtils.isEmpty(etime)) {
				areaCodes = new ArrayList<>();
				max_end_date = "";
				for (EvtScopeItemBean item : itemList) {
					String end_date = item.getEnd_date();
					String sta_date1 = item.getSta_date();
					int i1 = sta_date1.compareTo(edate);
					int i2 = edate.compareTo(end_date);
					// Eligible items either contain edate (they start on or before it and end
					// after it) or end on or before it, and the latest end_date among them is
					// kept. With ordered dates A<B<C<D<E, items A–B and C–E with edate D give a
					// maximum of E.
					if ((i1 <=0  && i2 <0 )|| i2 >= 0  ) {
						if (StringUtils.isEmpty(max_end_date)) {
							max_end_date = end_date;
						} else {
							if (max_end_date.compareTo(end_date) < 0) {
								max_end_date = end_date;
							}
						}
					}
				}
				up = new Update();		
				// Only items whose end_date equals that maximum get the new end date, so in the
				// example only C–E becomes C–D.
				for (EvtScopeItemBean item : itemList) {
					String end_date = item.getEnd_date();
					if (!StringUtils.isEmpty(end_date) && end_date.equals(max_end_date)) {
						up.set("end_date", edate);
						up.set("tmdd", utime);
						long seqno = item.getSeqno();
						if (!areaCodes.contains(seqno))
							areaCodes.add(seqno);
					}
				}
				c = Criteria.where("seqno").in(areaCodes);
				q = new Query(c);
				if (areaCodes.size() > 0) {
					isexcute = true;
					storage.update(q, up, EvtScopeItemBean.class);
				}
			}
			//0.截断 如果时分秒有数据则需要切割 然后交叉
			//1.处理比laststarttime+时分秒小的数据 直接同day比较注意 不处理之前的日期范围会有行为扩大的影响
			if (!StringUtils.isEmpty(etime)) {
				areaCodes = new ArrayList<>();
				max_end_date = "";
				up = new Update();
				for (EvtScopeItemBean item : itemList) {
					String sta_date1 = item.getSta_date();	
					String sta_time1 = item.getSta_time();
					int i1 = edate.compareTo(sta_date1);
					int i2 = etime.compareTo(sta_time1);
					// With an end time, items starting on or before edate whose sta_time is later
					// than etime are cancelled. Both times are compared as "HH:mm" strings.
					if (i1 >= 0 && i2 < 0) {
						up.set("nsta", 2022L);
						up.set("tmdd", utime);
						long seqno = item.getSeqno();
						if (!areaCodes.contains(seqno))
							areaCodes.add(seqno);
					}
				}
				c = Criteria.where("seqno").in(areaCodes);
				q = new Query(c);
				if (areaCodes.size() > 0) {
					isexcute = true;
					storage.update(q, up, EvtScopeItemBean.class);
				}
				areaCodes = new ArrayList<>();
				// Here the maximum comes from items starting on or before edate whose sta_time is
				// not later than etime. Items ending on it get both end_date and end_time.
				for (EvtScopeItemBean item : itemList) {
					String end_date = item.getEnd_date();
					String sta_date1 = item.getSta_date();
					String sta_time1 = item.getSta_time();
					int i1 = edate.compareTo(sta_date1);
					int i2 = etime.compareTo(sta_time1);
					if (i1 >= 0 && i2 >= 0) {
						if (StringUtils.isEmpty(max_end_date)) {
							max_end_date = end_date;
						} else {
							if (max_end_date.compareTo(end_date) < 0) {
								max_end_date = end_date;
							}
						}
					}
				}
				up = new Update();		
				for (EvtScopeItemBean item : itemList) {
					String end_date = item.getEnd_date();
					if (!StringUtils.isEmpty(end_date) && end_date.equals(max_end_date)) {
						up.set("end_date", edate);
						up.set("end_time", etime);
						up.set("tmdd", utime);
						long seqno = item.getSeqno();
						if (!areaCodes.contains(seqno))
							areaCodes.add(seqno);
					}
				}
				c = Criteria.where("seqno").in(areaCodes);
				q = new Query(c);
				if (areaCodes.size() > 0) {
					isexcute = true;
					storage.update(q, up, EvtScopeItemBean.class);
				}
			}
			criteria1 = Criteria.where("ent_id").is(event_c.getEnt_id()).and("billid")
					.is(event_c.getBillid()).and("nsta").is(2021L);
			q = new Query(criteria1);
			up = new Update();	
			up.set("tmdd", utime);
			up.set("end_date", edate);
			// The main row's end_date is set only if at least one item update ran.
			if (isexcute) {
				storage.update(q, up, EvtMainBean.class);
			}
			return ServiceResponse.buildSuccess(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}finally{
			if (storage != null)
				storage.destroy();
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delaymodelsingle(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		FStorageOperations storage = null;
		try {
			// Delays selected dimensions of a bill per period. doGetDelayModelList loads the
			// matching live items, doUpdEdateLtStadate cancels those that start after any period's
			// end, and doDelaySingleModel applies each period's end. The request must carry a
			// "period" array. There is no catch block, so exceptions reach the caller instead of
			// becoming a failure response.
			storage = this.getStorageOperations();
			EvtMainBean event_c = createBeanFromJSON(session, jsonparam);
			DataUtils.checkNull(event_c.getBillid(), "billid");
			event_c.setEnt_id(DataUtils.nvl(event_c.getEnt_id(), session.getEnt_id()));
			DataUtils.checkNull(event_c.getItems(), "items");
			// 1. 历史时间区间
			List<Map<String, Object>> delayModelList = doGetDelayModelList(session, storage, jsonparam, event_c);
			if (StringUtils.isEmpty(delayModelList) || delayModelList.size() < 1) {
				return ServiceResponse.buildFailure(session, "10000", "没有找到可延期数据，延期失败!");
			}
			long utime = getTimestamp(storage);
			// 提前单据状态
			boolean isexcute = false;
			JSONArray period = jsonparam.getJSONArray("period");
			// 2. 更新开始时间 晚于 新时间 的状态为0的范围
			isexcute = doUpdEdateLtStadate(jsonparam, storage, delayModelList, utime, isexcute);
			isexcute = doDelaySingleModel(session, storage, delayModelList, utime, period, isexcute);
			Criteria criteria1 = Criteria.where("ent_id").is(event_c.getEnt_id()).and("billid")
					.is(event_c.getBillid()).and("nsta").is(2021L);
			Query q = new Query(criteria1);
			Update up = new Update();
			up.set("tmdd", utime);
			if (isexcute) {
				storage.update(q, up, EvtMainBean.class);
			}
			// Success always carries 0.
			return ServiceResponse.buildSuccess(0);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * Periods are applied in order against the same snapshot, so a later period can overwrite an
	 * end set by an earlier one. The flag becomes true once any update has run.
	 */
	private boolean doDelaySingleModel(ServiceSession session, FStorageOperations storage,
			List<Map<String, Object>> delayModelList, long utime, JSONArray period, boolean isexcute) {
		for (int i = 0; i < period.size(); i++) {
			JSONObject pi = period.getJSONObject(i);
			String edate = pi.getString("end_date");
			String etime = pi.getString("end_time");
			if (StringUtils.isEmpty(etime)) {
				isexcute = doDelaySingleModelWithoutEtime(storage, utime, edate, delayModelList, isexcute);
			} else {
				isexcute = doDelaySingleModelWithEtime(storage, utime, etime, edate, delayModelList, isexcute);
			}
		}
		return isexcute;
	}

	private boolean doDelaySingleModelWithEtime(FStorageOperations storage, long utime, String etime, String edate,
			List<Map<String, Object>> delayModelList, boolean isexcute) {
		//2.1 比较日期 比LastStartDate大 并且 比LastEndDate小 说明 在历史范围的开始时间与结束时间之间
		// 直接更新结束时间
		//更新begindate + btime < lastenddate + etime的所有开始时间 更新状态
		List<Long> areaCodes = new ArrayList<>();
		// The first pass cancels items that start on or before edate and whose sta_time is later
		// than etime.
		Update up = new Update();
		String max_end_date = "";
		for (Map item : delayModelList) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			String sta_date = item.get("sta_date").toString();
			String sta_time = item.get("sta_time").toString();
			int i1 = edate.compareTo(sta_date);
			int i2 = etime.compareTo(sta_time);
			if (i1 >= 0 && i2 < 0) {
				up.set("nsta", 2022L);
				up.set("tmdd", utime);
				long seqno = Long.parseLong(item.get("seqno").toString());
				if (!areaCodes.contains(seqno))
					areaCodes.add(seqno);
			}
		}
		Criteria c = Criteria.where("seqno").in(areaCodes);
		Query q = new Query(c);
		if (areaCodes.size() > 0) {
			isexcute = true;
			storage.update(q, up, EvtScopeItemBean.class);
		}
		//0.截断 如果时分秒有数据则需要切割 然后交叉
		//1.处理比laststarttime+时分秒小的数据 直接同day比较注意 不处理之前的日期范围会有行为扩大的影响
		areaCodes = new ArrayList<>();
		for (Map item : delayModelList) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			String end_date = item.get("end_date").toString();
			String sta_date = item.get("sta_date").toString();
			String sta_time = item.get("sta_time").toString();
			int i1 = edate.compareTo(sta_date);
			int i2 = etime.compareTo(sta_time);
			// max_end_date is the latest end among items starting on or before edate whose
			// sta_time is not after etime.
			if (i1 >= 0 && i2 >= 0) {
				if (StringUtils.isEmpty(max_end_date)) {
					max_end_date = end_date;
				} else {
					if (max_end_date.compareTo(end_date) < 0) {
						max_end_date = end_date;
					}
				}
			}
		}
		up = new Update();		
		for (Map item : delayModelList) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			String end_date = item.get("end_date").toString();
			// Every item ending on or before the maximum is updated, not only those equal to it.
			// If no item qualified, max stays empty; no non-empty end_date compares at or below
			// "", so nothing changes.
			if (!StringUtils.isEmpty(end_date) && end_date.compareTo(max_end_date) <= 0) {
				up.set("end_date", edate);
				up.set("end_time", etime);
				up.set("tmdd", utime);
				long seqno = Long.parseLong(item.get("seqno").toString());
				if (!areaCodes.contains(seqno))
					areaCodes.add(seqno);
			}
		}
		c = Criteria.where("seqno").in(areaCodes);
		q = new Query(c);
		if (areaCodes.size() > 0) {
			isexcute = true;
			storage.update(q, up, EvtScopeItemBean.class);
		}
		return isexcute;
	}

	private boolean doDelaySingleModelWithoutEtime(FStorageOperations storage, long utime, String edate,
			List<Map<String, Object>> delayModelList, boolean isexcute) {
		List<Long> areaCodes;
		//2.1 比较日期 比LastStartDate大 并且 比LastEndDate小 说明 在历史范围的开始时间与结束时间之间
		// 直接更新结束时间
		//更新begindate + btime < lastenddate + etime的所有开始时间 更新状态
		areaCodes = new ArrayList<>();
		// Eligibility is the same as in the no-time step of delaymodel, but every item ending on
		// or before the latest eligible end gets end_date edate. With A<B<C<D<E, items A–B and C–E
		// and edate D both end up ending at D.
		Update up = new Update();
		String max_end_date = "";
		for (Map item : delayModelList) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			String end_date = item.get("end_date").toString();
			String sta_date = item.get("sta_date").toString();
			int i1 = sta_date.compareTo(edate);
			int i2 = edate.compareTo(end_date);
			if ((i1 <=0  && i2 <0 )|| i2 >= 0  ) {
				if (StringUtils.isEmpty(max_end_date)) {
					max_end_date = end_date;
				} else {
					if (max_end_date.compareTo(end_date) < 0) {
						max_end_date = end_date;
					}
				}
			}
		}
		for (Map item : delayModelList) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			String end_date = item.get("end_date").toString();
			if (!StringUtils.isEmpty(end_date) && end_date.compareTo(max_end_date) <= 0) {
				up.set("end_date", edate);
				up.set("tmdd", utime);
				long seqno = Long.parseLong(item.get("seqno").toString());
				if (!areaCodes.contains(seqno))
					areaCodes.add(seqno);
			}
		}
		Criteria c = Criteria.where("seqno").in(areaCodes);
		Query q = new Query(c);
		if (areaCodes.size() > 0) {
			isexcute = true;
			storage.update(q, up, EvtScopeItemBean.class);
		}
		return isexcute;
	}

	/**
	 * Cancels every item whose sta_date is after the end_date of at least one period. For example,
	 * periods ending B and D cancel an item starting at C when B<C<D.
	 */
	private boolean doUpdEdateLtStadate(JSONObject jsonparam, FStorageOperations storage,
			List<Map<String, Object>> delayModelList, long utime, boolean isexcute) {
		List<Long> areaCodes;
		areaCodes = new ArrayList<>();
		JSONArray period = jsonparam.getJSONArray("period");
		Update up = new Update();
		for (Map item : delayModelList) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			String sta_date = item.get("sta_date").toString();
			for (int i = 0; i < period.size(); i++) {
				JSONObject pi = period.getJSONObject(i);
				String edate = pi.getString("end_date");
				int i1 = edate.compareTo(sta_date);
				if (i1 < 0) {			
					up.set("nsta", 2022L);
					up.set("tmdd", utime);
					long seqno = Long.parseLong(item.get("seqno").toString());
					if (!areaCodes.contains(seqno))
						areaCodes.add(seqno);
				}
			}
		}
		Criteria c = Criteria.where("seqno").in(areaCodes);
		Query q = new Query(c);
		if (areaCodes.size() > 0) {
			isexcute = true;
			storage.update(q, up, EvtScopeItemBean.class);
		}
		return isexcute;
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSqlValue(String value) {
		// Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. a'b becomes
		// a''b. Null stays null and concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds SQL for the bill's live items that match any request item. Each item adds a group
	 * requiring its codemode plus equality on each non-empty dimension code and org_code, and the
	 * groups are joined with or. Example: items (X, goods A1) and (Y) give "and ((codemode = 'X'
	 * and goods_code = 'A1' ) or (codemode = 'Y' ) )".
	 */
	private List<Map<String, Object>> doGetDelayModelList(ServiceSession session, FStorageOperations storage,
			JSONObject jsonparam, EvtMainBean event_c) {
		List<EvtScopeItemBean> items = event_c.getItems();
		String sql = "select  sta_date,end_date,sta_time,end_time,seqno from m$eventscopeitem where ent_id = "
				+ session.getEnt_id() + " and billid = '" + escapeSqlValue(event_c.getBillid()) + "' and nsta = " + 2021L;
		// An empty item list adds "and 1=0", so no rows come back.
		if (items.size() <= 0) {
			sql += " and 1=0";
		} else {
			for (int i = 0; i < items.size(); i = i + 1) {
				EvtScopeItemBean itm = items.get(i);
				if (i == 0) {
					sql += " and (";
					sql += "(codemode = " + "'" + escapeSqlValue(itm.getCodemode()) + "'";
				}
				else {
					sql +=" or (codemode = " + "'" + escapeSqlValue(itm.getCodemode()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getGz_code())) {
					sql += " and gz_code = " + "'" + escapeSqlValue(itm.getGz_code()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getBrand_code())) {
					sql += " and brand_code = " + "'" + escapeSqlValue(itm.getBrand_code()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getCate_code())) {
					sql += " and cate_code = " + "'" + escapeSqlValue(itm.getCate_code()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getGoods_code())) {
					sql += " and goods_code = " + "'" + escapeSqlValue(itm.getGoods_code()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getOrg_code())) {
					sql += " and org_code = " + "'" + escapeSqlValue(itm.getOrg_code()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getTag_code1())) {
					sql += " and tag_code1 = " + "'" + escapeSqlValue(itm.getTag_code1()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getTag_code2())) {
					sql += " and tag_code2 = " + "'" + escapeSqlValue(itm.getTag_code2()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getTag_code3())) {
					sql += " and tag_code3 = " + "'" + escapeSqlValue(itm.getTag_code3()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getTag_code4())) {
					sql += " and tag_code4 = " + "'" + escapeSqlValue(itm.getTag_code4()) + "'";
				}
				if (!StringUtils.isEmpty(itm.getTag_code5())) {
					sql += " and tag_code5 = " + "'" + escapeSqlValue(itm.getTag_code5()) + "'";
				}
				sql += " )";
				if (i == items.size() - 1) {
					sql += " )";
				}
			}
		}
		// Runs the text through the generic "mybatis.sql.select" statement. Each row is a
		// column-to-value map, and the delay helpers call toString on sta_date, end_date, sta_time
		// and seqno, so those values must be non-null.
		return ((FMybatisTemplate) storage).getSqlSessionTemplate().selectList("mybatis.sql.select", sql);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delaymodelsingleN(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 1. session非空检查
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		// 2. body非空检查
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		FStorageOperations storage = null;
		try {
			EvtMainBean event_c = createBeanFromJSON(session, jsonparam);
			DataUtils.checkNull(event_c.getBillid(), "billid");
			event_c.setEnt_id(DataUtils.nvl(event_c.getEnt_id(), session.getEnt_id()));
			DataUtils.checkNull(event_c.getItems(), "items");
			// 1. 历史时间区间
			List<EvtScopeItemBean> items = event_c.getItems();
			// Uses the same selection idea as doGetDelayModelList, but matches only codemode, gz,
			// brand, cate, goods, org, tag_code1 and tag_code3. An empty item list adds no item
			// filter, so every live item of the bill is loaded.
			String sql = "select  sta_date,end_date,sta_time,end_time,seqno from m$eventscopeitem where ent_id = "
					+ session.getEnt_id() + " and billid = '" + escapeSqlValue(event_c.getBillid()) + "' and nsta = " + 2021L;
			for (int i = 0; i < items.size(); i = i + 1) {
				EvtScopeItemBean itm = items.get(i);
				if (i == 0) {
					sql += " and (codemode = '" + escapeSqlValue(itm.getCodemode()) + "'";
					if (!StringUtils.isEmpty(itm.getGz_code())) {
						sql += " and gz_code = '" + escapeSqlValue(itm.getGz_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getBrand_code())) {
						sql += " and brand_code = '" + escapeSqlValue(itm.getBrand_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getCate_code())) {
						sql += " and cate_code = '" + escapeSqlValue(itm.getCate_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getGoods_code())) {
						sql += " and goods_code = '" + escapeSqlValue(itm.getGoods_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getOrg_code())) {
						sql += " and org_code = '" + escapeSqlValue(itm.getOrg_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getTag_code1())) {
						sql += " and tag_code1 = '" + escapeSqlValue(itm.getTag_code1()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getTag_code3())) {
						sql += " and tag_code3 = '" + escapeSqlValue(itm.getTag_code3()) + "'";
					}
					sql += " ) ";
				}
				else {
					sql +=" or ( codemode = '" + escapeSqlValue(itm.getCodemode()) + "'";
					if (!StringUtils.isEmpty(itm.getGz_code())) {
						sql += " and gz_code = '" + escapeSqlValue(itm.getGz_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getBrand_code())) {
						sql += " and brand_code = '" + escapeSqlValue(itm.getBrand_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getCate_code())) {
						sql += " and cate_code = '" + escapeSqlValue(itm.getCate_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getGoods_code())) {
						sql += " and goods_code = '" + escapeSqlValue(itm.getGoods_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getOrg_code())) {
						sql += " and org_code = '" + escapeSqlValue(itm.getOrg_code()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getTag_code1())) {
						sql += " and tag_code1 = '" + escapeSqlValue(itm.getTag_code1()) + "'";
					}
					if (!StringUtils.isEmpty(itm.getTag_code3())) {
						sql += " and tag_code3 = '" + escapeSqlValue(itm.getTag_code3()) + "'";
					}
					sql += " ) ";
				}
			}	
			storage = this.getStorageOperations();
			List<Map<String, Object>> itemList = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectList("mybatis.sql.select", sql);
			if (StringUtils.isEmpty(itemList) || itemList.size() < 1) {
				return ServiceResponse.buildFailure(session, "10000", "data not found!");
			}
			long utime = getTimestamp(storage);
			JSONArray period = jsonparam.getJSONArray("period");
			// 开始日期晚于周期结束日期 或 跨周期且开始时间晚于周期结束时间的范围 直接失效
			// 日期和时分秒必须同时匹配 相等视为有效
			List<Long> areaCodes = new ArrayList<>();
			// The first pass cancels an item when, for any period, it starts after that period's
			// end date. It also cancels an item that spans that date when its sta_time is later
			// than a given end time.
			for (Map item : itemList) {
				if (StringUtils.isEmpty(item)) {
					continue;
				}
				String sta_date = item.get("sta_date").toString();
				String end_date = item.get("end_date").toString();
				String sta_time = item.get("sta_time").toString();
				for (int i = 0; i < period.size(); i++) {
					String edate = period.getJSONObject(i).getString("end_date");
					String etime = period.getJSONObject(i).getString("end_time");
					int i1 = sta_date.compareTo(edate);
					int i2 = end_date.compareTo(edate);
					int i3 = sta_time.compareTo(DataUtils.nvl(etime, ""));
					if (i1 > 0) {
						long seqno = Long.parseLong(item.get("seqno").toString());
						if (!areaCodes.contains(seqno)) {
							areaCodes.add(seqno);
						}
						continue;
					} else {
						if (i1 <= 0 && i2 >= 0 && i3 > 0 && !StringUtils.isEmpty(etime)) {
							long seqno = Long.parseLong(item.get("seqno").toString());
							if (!areaCodes.contains(seqno)) {
								areaCodes.add(seqno);
							}
							continue;
						}
					}
				}
			}
			Criteria c = Criteria.where("seqno").in(areaCodes);
			Query q = new Query(c);
			Update upt = new Update();
			upt.set("tmdd", utime);
			upt.set("nsta", 2022L);
			if (areaCodes.size() > 0) {
				storage.update(q, upt, EvtScopeItemBean.class);
			}
			Update up = new Update();
			up.set("tmdd", utime);
			areaCodes = new ArrayList<>();
			// The second pass sets end_date to the period's end for items starting after it, when
			// the period has no end time.
			for (Map item : itemList) {
				String sta_date = item.get("sta_date").toString();
				String end_date = item.get("end_date").toString();
				String sta_time = item.get("sta_time").toString();
				String end_time = item.get("end_time").toString();
				for (int i = 0; i < period.size(); i++) {
					String edate = period.getJSONObject(i).getString("end_date");
					String etime = period.getJSONObject(i).getString("end_time");
					
					int i1 = sta_date.compareTo(edate);
					int i2 = end_date.compareTo(edate);
					int i3 = sta_time.compareTo(DataUtils.nvl(etime, ""));
					int i4 = end_time.compareTo(DataUtils.nvl(etime, ""));
					if(i1 > 0 && StringUtils.isEmpty(etime)) {
						up.set("end_date", edate);
						long seqno = Long.parseLong(item.get("seqno").toString());
						if (!areaCodes.contains(seqno))
							areaCodes.add(Long.parseLong(item.get("seqno").toString()));
						continue;
					}
				}
			}
			c = Criteria.where("seqno").in(areaCodes);
			q = new Query(c);
			if (areaCodes.size() > 0) {
				storage.update(q, up, EvtScopeItemBean.class);
			}
			up = new Update();
			up.set("tmdd", utime);
			areaCodes = new ArrayList<>();
			// The third pass sets end_date and end_time for items that span the period's end date
			// and whose start and end times enclose etime. A period without an end time compares
			// against "", which never matches a non-empty sta_time.
			for (Map item : itemList) {
				String sta_date = item.get("sta_date").toString();
				String end_date = item.get("end_date").toString();
				String sta_time = item.get("sta_time").toString();
				String end_time = item.get("end_time").toString();
				for (int i = 0; i < period.size(); i++) {
					String edate = period.getJSONObject(i).getString("end_date");
					String etime = period.getJSONObject(i).getString("end_time");
					
					int i1 = sta_date.compareTo(edate);
					int i2 = end_date.compareTo(edate);
					int i3 = sta_time.compareTo(DataUtils.nvl(etime, ""));
					int i4 = end_time.compareTo(DataUtils.nvl(etime, ""));
					if (i1 <=0 && i2 >= 0 && i3 <= 0 && i4 >= 0) {
						up.set("end_date", edate);
						up.set("end_time", etime);
						long seqno = Long.parseLong(item.get("seqno").toString());
						if (!areaCodes.contains(seqno))
							areaCodes.add(Long.parseLong(item.get("seqno").toString()));
						continue;
					}
				}
			}
			c = Criteria.where("seqno").in(areaCodes);
			q = new Query(c);
			if (areaCodes.size() > 0) {
				storage.update(q, up, EvtScopeItemBean.class);
			}
			c = Criteria.where("ent_id").is(event_c.getEnt_id()).and("billid")
					.is(event_c.getBillid()).and("nsta").is(2021L);
			q = new Query(c);
			up = new Update();	
			up.set("tmdd", utime);
			// The main row's tmdd is refreshed unconditionally, even when no item changed.
			storage.update(q, up, EvtMainBean.class);
			return ServiceResponse.buildSuccess(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}finally{
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * 根据传过来的商户id构造组织信息
	 * 
	 * @param mktid
	 * @return
	 * @throws Exception
	 */
	public JSONArray geteventscopeorgs(String mktid) throws Exception {
		// Wraps mktid as the org_code of a single org entry, in the JSON array form used for orgs.
		JSONArray eventscopeorgs = new JSONArray();
		JSONObject eventscopeorg = new JSONObject();
		eventscopeorg.put("org_code", mktid);
		eventscopeorgs.add(eventscopeorg);
		return eventscopeorgs;
	}
	/**
	 * 获取合并后的时间范围
	 * @param periods
	 * @param popDefine
	 * @return
	 */
	public List<EvtTimePeriod> getmergeperiod(List<EvtTimePeriod> periods, PopDefineBean popDefine) {
		// 1. 存在period标志
		if (StringUtils.isEmpty(periods)) {
			// Null or empty input gives null, which CheckPeriod treats as no periods.
			return null;
		}
		if (periods.size() <= 0) {
			return null;
		}
		// Merging applies when a definition exists and its period flag is "Y" or unset. Every
		// period must be a whole day (00:00 to 23:59) with both dates set; at the first one that
		// is not, the check stops and the input list is returned as is.
		if (!StringUtils.isEmpty(popDefine) && Utils.nvl(popDefine.getPeriod(), "Y").equals("Y")) {			
			boolean ismerge = true;
			String sta_date = "";
			String end_date = "";
			for (EvtTimePeriod period : periods) {
				if (StringUtils.isEmpty(period.getSta_time()) || !period.getSta_time().equals("00:00")) {
					ismerge = false;
					break;
				}
				if (StringUtils.isEmpty(period.getEnd_time()) || !period.getEnd_time().equals("23:59")) {
					ismerge = false;
					break;
				}
				if (StringUtils.isEmpty(period.getSta_date()) || StringUtils.isEmpty(period.getEnd_date())) {
					ismerge = false;
					break;
				}
				if (ismerge) {	
					if (StringUtils.isEmpty(sta_date))
						sta_date = period.getSta_date();
					if (StringUtils.isEmpty(end_date))
						end_date = period.getEnd_date();
					if (sta_date.compareTo(period.getSta_date()) > 0) {
						sta_date = period.getSta_date();
					}
					if (end_date.compareTo(period.getEnd_date()) < 0) {
						end_date = period.getEnd_date();
					}
				}
			}
			if (ismerge) {
				// The merged period reuses and overwrites the first input element, spanning the
				// earliest start to the latest end. Gaps are covered too: whole-day periods A–B
				// and C–D with B<C merge to A–D.
				EvtTimePeriod mergerow = periods.get(0);
				mergerow.setSta_date(sta_date);
				mergerow.setEnd_date(end_date);
				mergerow.setSta_time("00:00");
				mergerow.setEnd_time("23:59");
				List<EvtTimePeriod> list = new ArrayList<EvtTimePeriod>();
				list.add(mergerow);
				return list;
			} else {
				return periods;
			}
		} else {
			return periods;
		}
		
	}

}
