/*
 * Handles sale-order messages from the task queue and holds helpers for member grading: deciding
 * whether a sale line falls inside membership scope rules, raising a member grade from sales
 * totals, and writing log beans. Scope checking runs in a fixed order: checkMembershipSale puts
 * ent_id, corp_id and the line's codes into one map. matchLevelCondition then adds level keys such
 * as gz1..gz4 to that same map, and scopeMatches reads them. doUpgrade reads sales totals through
 * MyBatis and pushes a changed grade to the customer tag service over REST.
 */
package com.calnotor.ocm.membership.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberScopeTagBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipBaseGradeBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipScopeitem;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberxfLogBean;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Acts as a task-queue consumer through IConsumerHandle, with storage access coming from
 * BasicComponent.
 */
public class MemberCaclConsumer extends BasicComponent implements IConsumerHandle {

	/**
	 * Builds a Message from the request JSON and runs consume with no node config; success is
	 * returned whatever consume does.
	 */
	@Override
	public ServiceResponse debug(ServiceSession session, JSONObject jsonparam) throws Exception {
		Message msg = JSONObject.toJavaObject(jsonparam, Message.class);
		consume(null, msg);
		return ServiceResponse.buildSuccess("");
	}

	/**
	 * Reads the saleorders array from the message data and converts each entry to an
	 * OrderMainBean; the first entry with an empty consumers_id ends the call. Every path returns
	 * 0.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int consume(ConsumerNode nodeconfig, Message msg) throws Exception {
		JSONObject msgData = JSONObject.parseObject(msg.getData());
		JSONArray saleorders = (JSONArray) msgData.get("saleorders");
		OrderMainBean ordermain = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		if (saleorders.size() > 0) {
			for (int i = 0; i < saleorders.size(); i++) {
				ordermain = null;
				ordermain = StorageUtils.parseBeanObject((JSONObject) saleorders.get(i), OrderMainBean.class);
				if (StringUtils.isEmpty(ordermain.getConsumers_id())) {
					return 0;
				}
				ordermain.getConsumers_id();
			}
		}
		return 0;
	}

	/**
	 * Runs the select_membershipsale query for the member's period and base/grade codes, then
	 * walks baseGradelist in order. A grade applies when each threshold (btgxfje against xsje,
	 * btgxfcs against xscs) is 0 or reached; the first grade that changes the code stops the
	 * search.
	 */
	private void doUpgrade(long ent_id, String channel_id, String cid, JSONObject membership,
			List<MembershipBaseGradeBean> baseGradelist) throws Exception {
		// 定义变量
		SqlSessionTemplate db;
		Map<String, Object> map;

		db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		map = new HashMapCase();

		map.put("ent_id", ent_id);
		map.put("cid", cid);
		map.put("sta_date", membership.get("sta_date"));
		map.put("end_date", membership.get("end_date"));
		map.put("basecode", membership.get("basecode"));
		map.put("btcode", membership.get("btcode"));

		// Only the first row's xsje and xscs are read below.
		List<Map<Double, Object>> list = db.selectList("select_membershipsale", map);
		String newgrade = membership.get("btcode").toString();
		if (list != null) {
			for (MembershipBaseGradeBean baseGrade : baseGradelist) {

				// Example: btgxfje 1000, btgxfcs 0, xsje 1200 gives newgrade = btgnexttype. A
				// negative threshold never passes, because it is neither 0 nor >= 0.
				if (baseGrade.getBtgxfje() == 0 || baseGrade.getBtgxfje() >= 0 && Double.parseDouble(list.get(0).get("xsje").toString()) >= baseGrade.getBtgxfje()) {
					if (baseGrade.getBtgxfcs() == 0 || baseGrade.getBtgxfcs() >= 0 && Double.parseDouble(list.get(0).get("xscs").toString()) >= baseGrade.getBtgxfcs()) {
						newgrade = baseGrade.getBtgnexttype();
					}
				}

				// 等级已变更则停止查找
				if (!newgrade.equals(membership.get("btcode").toString()))
					break;
			}
		}
		// 如果发生会员等级变更,执行会员标签变更
		if (!newgrade.equals(membership.get("btcode").toString())) {
			// The tag's key is the base code and its value is the new grade, kept within the
			// membership's start and end dates.
			JSONObject JSONtag = new JSONObject();
			JSONtag.put("key", membership.get("basecode"));
			JSONtag.put("value", newgrade);
			JSONtag.put("sta_date", membership.get("sta_date"));
			JSONtag.put("end_date", membership.get("end_date"));

			String custsvr = "ocm.tags.cust.settags";
			JSONObject json = null;
			JSONObject param = new JSONObject();
			param.put("channel_id", channel_id);
			param.put("cid", cid);
			param.put("inputer", "sys");
			JSONArray JSONArrtag = new JSONArray();
			JSONArrtag.add(JSONtag);
			param.put("cust_tags", JSONArrtag);

			// The session carries only ent_id, so the tag service call runs for that enterprise.
			ServiceSession session = new ServiceSession();
			session.setEnt_id(ent_id);
			RestClientUtils.getRestUtils().sendRequest(session, custsvr, param.toJSONString());
		}
	}

	/**
	 * Returns true only when at least one "Y" scope item of this enterprise matches the line and
	 * no "N" item does. Running the exclude pass second lets an exclusion win however the list is
	 * ordered. An empty list gives false.
	 */
	protected boolean checkMembershipSale(long ent_id, OrderSellDetailBean sellitem, List<MembershipScopeitem> Scopeitems) {
		boolean isvalidsale = false;
		HashMapCase<String, Object> map = new HashMapCase<String, Object>();
		FMybatisTemplate storage = null;

		storage = getStorageOperations(FMybatisTemplate.class);
		storage.getSqlSessionTemplate();

		// corp_id and the gz and category codes must be in the map before matchLevelCondition
		// runs, because it builds its lookup key from them.
		map.put("ent_id", ent_id);
		map.put("corp_id", sellitem.getMana_unit());
		if (!StringUtils.isEmpty(sellitem.getGz())) {
			map.put("gz", sellitem.getGz());
			matchLevelCondition("GZ", map, storage);
		}
		if (!StringUtils.isEmpty(sellitem.getCategory())) {
			map.put("CATE", sellitem.getCategory());
			matchLevelCondition("CATE", map, storage);
		}
		// 模式配置校验
		for (MembershipScopeitem Scopeitem : Scopeitems) {
			if ("Y".equals(Scopeitem.getJoinmode()) && ent_id == Scopeitem.getEnt_id() && scopeMatches(Scopeitem, sellitem, map))
				isvalidsale = true;
		}
		// 模式配置校验
		for (MembershipScopeitem Scopeitem : Scopeitems) {
			// Exclude rule: an "N" item matches under the same tests as the include rule above,
			// and a match makes the sale invalid.
			if ("N".equals(Scopeitem.getJoinmode()) && ent_id == Scopeitem.getEnt_id() && scopeMatches(Scopeitem, sellitem, map))
				isvalidsale = false;
		}

		return isvalidsale;
	}

	/** Whether the scope item matches the sale: an empty field matches anything, corp "0" any unit, gz and category also a parent level. */
	private static boolean scopeMatches(MembershipScopeitem Scopeitem, OrderSellDetailBean sellitem, HashMapCase<String, Object> map) {
		// All eleven field tests must hold. The five tag codes are compared with supplier,
		// contract, klm, poptag and barcode in that order. Example: gz_code "G1" with sale gz "G9"
		// still matches when gz2 is "G1".
		return ("0".equals(Scopeitem.getCorp_id()) || !"0".equals(Scopeitem.getCorp_id()) && Scopeitem.getCorp_id().equals(sellitem.getMana_unit()))
			&& (StringUtils.isEmpty(Scopeitem.getGoods_code())
					|| !StringUtils.isEmpty(Scopeitem.getGoods_code()) && !StringUtils.isEmpty(sellitem.getItemcode()) && Scopeitem.getGoods_code().equals(sellitem.getItemcode()))
			&& (StringUtils.isEmpty(Scopeitem.getCounter_code()) || !StringUtils.isEmpty(Scopeitem.getCounter_code()) && !StringUtils.isEmpty(sellitem.getCounter())
					&& Scopeitem.getCounter_code().equals(sellitem.getCounter()))
			&& (StringUtils.isEmpty(Scopeitem.getGz_code()) || !StringUtils.isEmpty(Scopeitem.getGz_code())
					&& !StringUtils.isEmpty(sellitem.getGz()) && (Scopeitem.getGz_code().equals(sellitem.getGz()) || !StringUtils.isEmpty(map.get("gz1")) && Scopeitem.getGz_code().equals(map.get("gz1"))
							|| !StringUtils.isEmpty(map.get("gz2")) && Scopeitem.getGz_code().equals(map.get("gz2")) || !StringUtils.isEmpty(map.get("gz3")) && Scopeitem.getGz_code().equals(map.get("gz3"))
							|| !StringUtils.isEmpty(map.get("gz4")) && Scopeitem.getGz_code().equals(map.get("gz4"))))
			&& (StringUtils.isEmpty(Scopeitem.getBrand_code())
					|| !StringUtils.isEmpty(Scopeitem.getBrand_code()) && !StringUtils.isEmpty(sellitem.getBrand()) && Scopeitem.getBrand_code().equals(sellitem.getBrand()))
			&& (StringUtils.isEmpty(Scopeitem.getCate_code()) || !StringUtils.isEmpty(Scopeitem.getCate_code()) && !StringUtils.isEmpty(sellitem.getCategory())
					&& (Scopeitem.getCate_code().equals(sellitem.getCategory()) || !StringUtils.isEmpty(map.get("cate1")) && Scopeitem.getCate_code().equals(map.get("cate1"))
							|| !StringUtils.isEmpty(map.get("cate2")) && Scopeitem.getCate_code().equals(map.get("cate2")) || !StringUtils.isEmpty(map.get("cate3")) && Scopeitem.getCate_code().equals(map.get("cate3"))
							|| !StringUtils.isEmpty(map.get("cate4")) && Scopeitem.getCate_code().equals(map.get("cate4"))))
			&& (StringUtils.isEmpty(Scopeitem.getTag_code1())
					|| !StringUtils.isEmpty(Scopeitem.getTag_code1()) && !StringUtils.isEmpty(sellitem.getSupplier()) && Scopeitem.getTag_code1().equals(sellitem.getSupplier()))
			&& (StringUtils.isEmpty(Scopeitem.getTag_code2())
					|| !StringUtils.isEmpty(Scopeitem.getTag_code2()) && !StringUtils.isEmpty(sellitem.getContract()) && Scopeitem.getTag_code2().equals(sellitem.getContract()))
			&& (StringUtils.isEmpty(Scopeitem.getTag_code3())
					|| !StringUtils.isEmpty(Scopeitem.getTag_code3()) && !StringUtils.isEmpty(sellitem.getKlm()) && Scopeitem.getTag_code3().equals(sellitem.getKlm()))
			&& (StringUtils.isEmpty(Scopeitem.getTag_code4())
					|| !StringUtils.isEmpty(Scopeitem.getTag_code4()) && !StringUtils.isEmpty(sellitem.getPoptag()) && Scopeitem.getTag_code4().equals(sellitem.getPoptag()))
			&& (StringUtils.isEmpty(Scopeitem.getTag_code5())
					|| !StringUtils.isEmpty(Scopeitem.getTag_code5()) && !StringUtils.isEmpty(sellitem.getBarcode()) && Scopeitem.getTag_code5().equals(sellitem.getBarcode()));
	}

	/**
	 * Inserts each log in list order through the single-bean overload, one insert per bean.
	 */
	public void inslog(ArrayList<MemberxfLogBean> logs) {
		for (MemberxfLogBean log : logs) {
			inslog(log);
		}
	}

	/**
	 * The default storage must be a FMybatisTemplate, or the cast throws ClassCastException.
	 */
	public void inslog(MemberxfLogBean log) {
		FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
		storage.insert(log);
	}

	/*
	 * 多工作组体系判断
	 */
	protected void matchLevelCondition(String type, Map<String, Object> map, FStorageOperations storage) {
		// The lookup code comes from the map under the lower-cased type, for example "gz". When it
		// is empty, no query runs and every level key is set to "".
		String code = (String) map.get(type.toLowerCase());
		String levstr = null;

		if (!StringUtils.isEmpty(code)) {
			// 工作组关系key格式为 企业.门店.类型.市场.编码（有市场） 或者 企业.门店.类型.%.编码（无市场）
			long ent_id = Long.parseLong(map.get("ent_id").toString());
			type = type.toLowerCase();
			String corp_id = (String) map.get("corp_id");
			String market = null;
			Criteria criteria;
			String key = null;
			Query query;
			MemberScopeTagBean tag;

			// 先尝试拼带有市场的工作组，在有市场的时候
			if (!StringUtils.isEmpty(market))
				key = ent_id + "." + corp_id + "." + type + "." + market + "." + code;
			else
				key = ent_id + "." + corp_id + "." + type + ".%." + code;

			// 查询对应关系,如果有市场，没查到查一次无市场的
			criteria = Criteria.where("tag_key").is(key);
			// The query returns only tag_rely; e.g. ent 5, corp C01, gz G10 looks up key
			// 5.C01.gz.%.G10.
			query = new Query(criteria);
			query.fields().include("tag_rely");
			tag = storage.selectOne(query, MemberScopeTagBean.class);
			// A second lookup with the market-free key runs only when a market was used and
			// nothing was found.
			if (tag == null && !StringUtils.isEmpty(market)) {
				key = ent_id + "." + corp_id + "." + type + ".%." + code;
				criteria = Criteria.where("tag_key").is(key);
				query = new Query(criteria);
				tag = storage.selectOne(query, MemberScopeTagBean.class);
			}
			// With no tag found, levstr stays null and becomes "" below, so the level keys are
			// cleared.
			if (tag != null)
				levstr = tag.getTag_rely();
		}
		if (StringUtils.isEmpty(levstr))
			levstr = "";

		// 拆分
		String[] ss = levstr.split(",");
		type = type.toLowerCase();
		int i;
		// Element 0 of the split is not copied; later parts go to type1, type2 and so on. For
		// "a,b,c" this gives gz1 "b" and gz2 "c". With six parts the keys run up to gz5.
		for (i = 1; i < ss.length; i++) {
			map.put(type + (i), ss[i].trim());
		}
		// Pads the keys not yet set, up to type4, with "", so scopeMatches never reads a level
		// left over from an earlier call on the same map.
		for (; i < 5; i++) {
			map.put(type + (i), "");
		}
	}
}
