package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.ErppricepopdataBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PriceTagBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.service.PopEventService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	/**
	 * Partial delay: collects detail lines from the request and from barcode lookup, sends the
	 * delay to the model service, then stamps the new end date on price tags, terminal data and
	 * detail rows.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse partdelay(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		if (StringUtils.isEmpty(jsonparam.get("billno")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

		if (StringUtils.isEmpty(jsonparam.get("edate")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "edate");

		// 查单头
		JSONObject json_search = new JSONObject();
		json_search.put("ent_id", session.getEnt_id());
		json_search.put("billno", jsonparam.getString("billno"));

		// Fetched through the Spring bean so the search goes through the container-managed
		// instance rather than this reference.
		PopEventServiceImpl eventservice = (PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);

		// The search result is used without a null check, so an unknown billno fails on the next
		// line.
		PopEventHeadBean eventhead = (PopEventHeadBean) eventservice.doSearchOne(json_search, PopEventHeadBean.class);

		JSONObject param = new JSONObject();
		param.put("billid", eventhead.getBillno());

		Map<String, Object> json_period = new HashMap();
		List<Map<String, Object>> periods = new ArrayList();
		json_period.put("end_date", jsonparam.get("edate"));
		periods.add(json_period);

		param.put("period", periods);

		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		// edate must be yyyy-MM-dd; parse throws on any other form, before anything is written.
		Date edate = datefmt.parse(jsonparam.getString("edate"));

		List<PopEventDetailBean> list = new ArrayList();

		/*
		 * 根据前端传的数据解析商品行号数值
		 */
		JSONArray detlist_eventdetail = null;
		if (!StringUtils.isEmpty(jsonparam.get("eventdetail"))) {
			detlist_eventdetail = jsonparam.getJSONArray("eventdetail");
			if (!StringUtils.isEmpty(detlist_eventdetail)) {
				for (int i = 0; i < detlist_eventdetail.size(); i++) {
					PopEventDetailBean det = (PopEventDetailBean) StorageUtils
							.parseBeanObject(detlist_eventdetail.getJSONObject(i), PopEventDetailBean.class);
					list.add(det);
				}
			}
		}

		/*
		 * 根据输入国标码 查出商品行号
		 */
		List<Map<String, Object>> detlist_barcode = null;
		if (!StringUtils.isEmpty(jsonparam.get("barcode"))) {
			String barcode = MapUtils.getString(jsonparam, "barcode", "");
			// 国标码
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("ent_id", session.getEnt_id());
			map.put("billno", jsonparam.getString("billno"));
			map.put("popjoinmodel", "Y");
			// popsetmodel is passed as the array {"1","7"} and gbbarcode as the comma-split
			// barcode list, e.g. "690123,690456" becomes two codes; the query restricts lines to
			// those models that are not cancelled.
			map.put("popsetmodel", "1".concat(",").concat("7").split(","));
			map.put("gbbarcode", barcode.split(","));
			map.put("cancelflag", "N");

			detlist_barcode = ((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate()
					.selectList("bill.work.select_popeventdetailbygoodscode", map);

			if (!StringUtils.isEmpty(detlist_barcode)) {
				for (int i = 0; i < detlist_barcode.size(); i++) {
					PopEventDetailBean det = (PopEventDetailBean) StorageUtils
							.parseBeanObject(new JSONObject(detlist_barcode.get(i)), PopEventDetailBean.class);

					// 查看是否有重复行
					boolean ibrepeat = false;

					// Without request lines there is nothing to collide with, so every barcode row
					// is added as is.
					if (StringUtils.isEmpty(list) || list.size() <= 0) {

					} else {
						JSONArray ppdet = jsonparam.getJSONArray("eventdetail");
						if (!StringUtils.isEmpty(ppdet)) {
							for (int j = 0; j < ppdet.size(); j++) {
								PopEventDetailBean det2 = (PopEventDetailBean) StorageUtils
										.parseBeanObject(ppdet.getJSONObject(j), PopEventDetailBean.class);
								// Compares ph_key with ==, so the line counts as a duplicate only
								// when the barcode row and the request row carry the same ph_key;
								// a match skips the barcode row so each ph_key is delayed once.
								if (det.getPh_key() == det2.getPh_key()) {
									ibrepeat = true;
								}
							}
						}

						if (ibrepeat) {
							continue;
						}
					}
					list.add(det);
				}
			}
		}

		List<Map<String, Object>> list_items = new ArrayList();

		if (list != null && list.size() > 0) {
			for (PopEventDetailBean det : list) {
				Map<String, Object> row = PopeventdetailToMap(det, eventhead.getBillmoduleid());

				list_items.add(row);
				// One operation log line per delayed detail, keyed by its ph_key.
				PopOperLogServiceImpl.getInstance().insertlog(session, eventhead.getBillno(), "G", "E",
						String.valueOf(det.getPh_key()), MapUtils.getString(jsonparam, "edate", ""),
						MapUtils.getString(jsonparam, "adjdatememo", ""));
			}

			param.put("items", list_items);
		}

		// Stops before the remote call when neither eventdetail nor barcode produced a line.
		if (StringUtils.isEmpty(param.get("items")))
			return ServiceResponse.buildFailure(session, "10000", "没有找到可延期数据，延期失败!");

		// 更新单头
		eventhead.initUpdateMember(session);

		// 部分延期
		doPartDelay(param, session);

		FStorageOperations storage = null;

		try {
			storage = this.getStorageOperations();

			// 取数据库当前时间戳作为tmdd
			Map<String, Object> utcmap = (Map<String, Object>) ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

			// Assumes the query returns one row with a utctime column; a missing row or column
			// throws here, after the remote delay has already been sent.
			long utctime = Long.parseLong(utcmap.get("utctime").toString());

			// 更新价签和终端数据
			if (list.size() > 0) {
				for (PopEventDetailBean det : list) {

					Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billid")
							.is(eventhead.getBillno());
					Criteria criteria_eventdetail = Criteria.where("ent_id").is(session.getEnt_id()).and("billno")
							.is(eventhead.getBillno());

					// evt_id is stored as text in the price-tag collections, while ph_key is
					// matched with its own type on the detail, hence the String.valueOf only here.
					criteria.and("evt_id").is(String.valueOf(det.getPh_key()));
					criteria_eventdetail.and("ph_key").is(det.getPh_key());

					Query query = new Query(criteria);
					Update upt = new Update();
					upt.set("tmdd", utctime);
					upt.set("end_date", edate);

					// The same query and update go to both PriceTagBean and ErppricepopdataBean,
					// so both end up with the same end_date and tmdd.
					storage.update(query, upt, PriceTagBean.class);

					storage.update(query, upt, ErppricepopdataBean.class);

					// 更新单身newend_date
					query = new Query(criteria_eventdetail);
					upt = new Update();
					// The detail keeps its own end date untouched; the new date goes to
					// newend_date.
					upt.set("ph_timestamp", new Date());
					upt.set("newend_date", edate);

					storage.update(query, upt, PopEventDetailBean.class);

				}
			}
		} finally {
			if (storage != null) {
				// The storage handle is released even when an update throws.
				storage.destroy();
			}
		}

		JSONObject json_operlog = new JSONObject();
		json_operlog.put("key", "partdelay");
		json_operlog.put("billno", jsonparam.getString("billno"));
		json_operlog.put("billmoduleid", eventhead.getBillmoduleid());
		json_operlog.put("edate", jsonparam.get("edate"));
		json_operlog.put("items", param.get("items"));
		json_operlog.put("adjdatememo", jsonparam.get("adjdatememo"));

		// 记录日志
		writeoperlog(session, json_operlog);

		JSONObject json = new JSONObject();
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据部分延期成功!");

		return ServiceResponse.buildSuccess(json);

	}

	/**
	 * 拼码方式
	 * 
	 * @param det
	 * @param billmoduleid
	 * @return
	 */
	public Map<String, Object> PopeventdetailToMap(PopEventDetailBean det, String billmoduleid) {

		// itemscope starts empty and is filled by getDetailCodeMode, so it must be read only after
		// that call.
		EvtScopeItemBean itemscope = new EvtScopeItemBean();
		PopEventConvertModel model = PopEventConvertModel.createConvertModel(billmoduleid);
		String codemode = model.getDetailCodeMode(det, itemscope, billmoduleid);

		Map<String, Object> row = new HashMap<String, Object>();

		// Each of the ten positions in codemode enables one scope field, left to right: tag_code5,
		// tag_code4, tag_code3, org_code, tag_code1, cate_code, brand_code, gz_code, counter_code,
		// goods_code. For "0000000001" only goods_code is copied. Any other length leaves the row
		// empty.
		if (!StringUtils.isEmpty(codemode) && codemode.length() == 10) {
			row.put("codemode", codemode);

			if (codemode.substring(0, 1).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code5())) {
					row.put("tag_code5", itemscope.getTag_code5());
				}
			}

			if (codemode.substring(1, 2).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code4())) {
					row.put("tag_code4", itemscope.getTag_code4());
				}
			}

			if (codemode.substring(2, 3).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code3())) {
					row.put("tag_code3", itemscope.getTag_code3());
				}
			}

			if (codemode.substring(3, 4).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getOrg_code())) {
					row.put("org_code", itemscope.getOrg_code());
				}
			}

			if (codemode.substring(4, 5).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code1())) {
					row.put("tag_code1", itemscope.getTag_code1());
				}
			}

			if (codemode.substring(5, 6).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getCate_code())) {
					row.put("cate_code", itemscope.getCate_code());
				}
			}

			if (codemode.substring(6, 7).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getBrand_code())) {
					row.put("brand_code", itemscope.getBrand_code());
				}
			}

			if (codemode.substring(7, 8).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getGz_code())) {
					row.put("gz_code", itemscope.getGz_code());
				}
			}

			if (codemode.substring(8, 9).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getCounter_code())) {
					row.put("counter_code", itemscope.getCounter_code());
				}
			}

			if (codemode.substring(9, 10).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getGoods_code())) {
					row.put("goods_code", itemscope.getGoods_code());
				}
			}

		}

		return row;
	}

	/**
	 * 部分延期，调用服务 model.popmodel.delaymodelsingle
	 * 
	 * @param param
	 * @param session
	 * @return
	 * @throws Exception
	 */
	@Transactional
	public ServiceResponse doPartDelay(JSONObject param, ServiceSession session) throws Exception {

		// The remote service receives billid, a single-entry period holding end_date, and the
		// items built from codemode.
		String modethod = "model.popmodel.delaymodelsingle";

		// The response is returned unchanged; partdelay does not inspect it.
		ServiceResponse rep = RestClientUtils.getRestUtils().sendRequest(session, modethod, param.toJSONString());

		return rep;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse partcancel(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		if (StringUtils.isEmpty(jsonparam.get("billno")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

		int canceltypeNum = 0;

		PopEventHeadBean bean = (PopEventHeadBean) StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);

		// 处理单身行
		if (jsonparam.containsKey("popeventdetail")) {
			List<PopEventDetailBean> list = new ArrayList();
			PopEventDetailBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventdetail");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = (PopEventDetailBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(i),
							PopEventDetailBean.class);

					list.add(det);

				}
			}

			bean.setPopeventdetail(list);

		}

		/*
		 * 根据输入国标码 查出商品行号
		 */
		if (!StringUtils.isEmpty(jsonparam.get("barcode"))) {
			String barcode = MapUtils.getString(jsonparam, "barcode", "");
			// 国标码
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("ent_id", session.getEnt_id());
			map.put("billno", jsonparam.getString("billno"));
			map.put("popjoinmodel", "Y");
			map.put("popsetmodel", "1".concat(",").concat("7").split(","));
			map.put("gbbarcode", barcode.split(","));
			map.put("cancelflag", "N");

			List<Map<String, Object>> detlist = ((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class))
					.getSqlSessionTemplate().selectList("bill.work.select_popeventdetailbygoodscode", map);

			List<PopEventDetailBean> list = new ArrayList();

			for (int i = 0; i < detlist.size(); i++) {
				PopEventDetailBean det = (PopEventDetailBean) StorageUtils
						.parseBeanObject(new JSONObject(detlist.get(i)), PopEventDetailBean.class);

				// 查看是否有重复行
				boolean ibrepeat = false;

				// With no popeventdetail in the request, every barcode row is kept.
				if (StringUtils.isEmpty(jsonparam.get("popeventdetail"))) {

				} else {
					JSONArray ppdet = jsonparam.getJSONArray("popeventdetail");
					for (int j = 0; j < ppdet.size(); j++) {
						PopEventDetailBean det2 = (PopEventDetailBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(j),
								PopEventDetailBean.class);
						if (det.getPh_key() == det2.getPh_key()) {
							ibrepeat = true;
						}
					}

					if (ibrepeat) {
						continue;
					}
				}
				list.add(det);
			}

			if (list != null && list.size() > 0) {
				// Appends to the detail list parsed from popeventdetail when it has entries;
				// otherwise the barcode rows become the list.
				if (bean.getPopeventdetail().size() > 0) {
					List<PopEventDetailBean> list2 = bean.getPopeventdetail();
					list2.addAll(list);
					bean.setPopeventdetail(list2);
				} else {
					bean.setPopeventdetail(list);
				}

			}
		}

		// Detail lines from either source count together as one cancel scope.
		if (!StringUtils.isEmpty(bean.getPopeventdetail()) && bean.getPopeventdetail().size() > 0)
			canceltypeNum++;

		// 处理营销小程序配置行
		if (jsonparam.containsKey("billmktdetail")) {
			List<BillMktBean> list = new ArrayList();
			BillMktBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("billmktdetail");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = (BillMktBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(i), BillMktBean.class);

					// Every config row sent for a partial cancel is flagged cancelled before it is
					// saved.
					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setBillmktdetail(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// 处理营销渠道配置行
		if (jsonparam.containsKey("billchanneldetail")) {
			List<BillChannelBean> list = new ArrayList();
			BillChannelBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("billchanneldetail");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = (BillChannelBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(i), BillChannelBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setBillchanneldetail(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// 处理会员限制配置
		if (jsonparam.containsKey("popeventcustdet")) {
			List<PopEventCustBean> list = new ArrayList();
			PopEventCustBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventcustdet");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = (PopEventCustBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(i), PopEventCustBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setPopeventcustdet(list);

			if (list.size() > 0) {
				canceltypeNum++;
			}
		}

		// 处理限制日期配置
		if (jsonparam.containsKey("popeventdatedet")) {
			List<PopEventDateBean> list = new ArrayList();
			PopEventDateBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventdatedet");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = (PopEventDateBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(i), PopEventDateBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setPopeventdatedet(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// 处理适用规则配置
		if (jsonparam.containsKey("popeventruledet")) {
			List<PopEventRuleBean> list = new ArrayList();
			PopEventRuleBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventruledet");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = (PopEventRuleBean) StorageUtils.parseBeanObject(ppdet.getJSONObject(i), PopEventRuleBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setPopeventruledet(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// Only one scope may be cancelled per call: details, mini-program config, channels,
		// members, dates or rules. Sending two non-empty lists, e.g. details and channels, is
		// rejected before anything changes.
		if (canceltypeNum > 1) {
			return ServiceResponse.buildFailure(session, "50000", "本次取消只允许选择一种范围！");
		}

		// 更新单头
		bean.initUpdateMember(session);

		doPartCancel(bean, session);

		// The log carries the whole bean, including every list flagged for cancellation.
		JSONObject json_operlog = (JSONObject) Utils.toNormalJSONObject(bean);
		json_operlog.put("billno", bean.getBillno());
		json_operlog.put("billmoduleid", bean.getBillmoduleid());
		json_operlog.put("key", "partcancel");

		// 记录日志
		writeoperlog(session, json_operlog);

		JSONObject json = new JSONObject();
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据部分取消成功!");

		return ServiceResponse.buildSuccess(json);

	}


}
