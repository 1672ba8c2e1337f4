/*
 * Keeps the group-order records of an activity: it checks joins, lists groups and members, moves
 * groups between status codes, and refunds and closes expired ones. A group is one master order
 * whose ph_key equals its own parent_order_id, plus child orders pointing at that key. Records are
 * read and written through the storage template with Criteria/Query/Update, and grouped counts
 * come from named MyBatis statements limited by RowBounds. Two pieces of shared state matter: the
 * sorted set "activity_to_cancel_order_key", whose members are ent_id_orderNo_channelId_eventId
 * scored by a millisecond time, and the per-group join-user list kept by activityJoinLimitService.
 * The expiry flow is refundpayAll, which pulls orders from listByAssembleToOver, cancels points or
 * refunds cash, sends a failure message and then sets the order status to F and the group status
 * to C.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * 拼团活动service
 */
@Service
public class ActivityAssembleOrderService extends BasicComponent implements IActivityAssembleOrderService {

	@Autowired
	IBuyCouponService buyCouponService;

	@Autowired
	IActivityExeService activityExeService;

	@Autowired
	ActivityDefService activityDefService;

	@Autowired
	IActivityOrderService activityOrderService;

	/**
	 * Holds the per-group list of customer ids that setAssembleActivityOrdersBean checks for
	 * capacity and duplicates.
	 */
	@Autowired
	IActivityJoinLimitService activityJoinLimitService;

	/**
	 * Owns the sorted set "activity_to_cancel_order_key" that several methods here add to,
	 * re-score and remove from.
	 */
	@Autowired
	IActivityCacheOperateService activityCacheOperateService;

	/**
	 * Sets a new group status on one order and uses the updated-row count as a guard: no matching
	 * row raises a ServiceException, so a record that changed since it was read is refused rather
	 * than overwritten.
	 */
	@Override
	public void uptOrderAssembleStatus(long ent_id,String channel_id,String order_no,String oldAssemblestatus,String newAssemblestatus,long eventId)
	{
		Criteria criteria=null;
		// A non-empty order_no with no old status matches the order whatever its current status.
		// Otherwise the stored assemble_status must also equal oldAssemblestatus, so a concurrent
		// status change leaves zero rows.
		if(order_no!=null&&!order_no.equals("")&&oldAssemblestatus==null)
		{
			criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no);
		}else
		{
			criteria=Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no).and("assemble_status").is(oldAssemblestatus);
		}
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Update upt = new Update();
		// tmdd holds whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
		upt.set("tmdd", new Date().getTime()/1000);
		upt.set("assemble_status", newAssemblestatus);
		// Both C and Y stamp the success date, so it marks when the group was closed either way.
		if ("C".equals(newAssemblestatus) || "Y".equals(newAssemblestatus)) {
			upt.set("assemble_success_date",new Date());
		}
		long rows=storage.update(query,upt,ActivityOrdersBean.class);
		if(rows<1)
		{
			throw new ServiceException("10000","更新拼团订单状态失败：拼团订单已变动,请刷新后重试!{0}->{1}");
		}
		// On Y the order's pending cancel entry is dropped. The member string must be built in
		// exactly the field order used by cacelOrderWhenAssembleSuccess, or zrem finds nothing.
		if("Y".equals(newAssemblestatus))
		{
			activityCacheOperateService.zrem("activity_to_cancel_order_key", ent_id+"_"+order_no+"_"+channel_id+"_"+eventId);
		}
	}

	/**
	 * Loads the orders returned by the named statement list_assenmble_to_over as beans. A row that
	 * fails to convert is fetched again by ph_key and event_id, and whatever selectOne returns is
	 * added in its place.
	 */
	@Override
	public List<ActivityOrdersBean> listByAssembleToOver() throws Exception {
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		List<Map<String,Object>> list  = db.selectList("list_assenmble_to_over");
		List<ActivityOrdersBean> result = new ArrayList<ActivityOrdersBean>();
		for(Map<String,Object> row: list) {
			try {
				// Round-tripping the row map through a JSON string lets fastjson map column keys
				// onto bean properties and coerce their types.
				ActivityOrdersBean activityOrdersBean = JSON.parseObject(JSON.toJSONString(row), new TypeReference<ActivityOrdersBean>(){});
				result.add(activityOrdersBean);
			} catch(Exception e) {
				//转换失败时按主键和活动重新查询
				e.printStackTrace();
				// Appending "" lets parseLong accept a Long, Integer or String column. A missing
				// key becomes "null", and the NumberFormatException then leaves the loop and the
				// method.
				long ph_key = Long.parseLong(row.get("ph_key") + "");
				long event_id = Long.parseLong(row.get("event_id") + "");
				Criteria	criteria = Criteria.where("ph_key").is(ph_key).and("event_id").is(event_id);
				Query query = new Query(criteria);
				ActivityOrdersBean order = storage.selectOne(query, ActivityOrdersBean.class);
				result.add(order);
			}
		}
		return result;
	}

	/**
	 * Two steps. First, cancel-queue entries for this event are re-scored to the current time.
	 * Then every order of the event still in G that is not in exceptOrders is set to X. A failure
	 * in the cache step is only printed, so the database update still runs.
	 */
	@Override
	public void updateOtherAssembleToOver(long eventId,List<ActivityOrdersBean> exceptOrders) {
		try {
			long length = activityCacheOperateService.zcard("activity_to_cancel_order_key");
			if(length>0)
			{
				// Asking for ranks 0 through length covers all length members of the set.
				Set<String> set=activityCacheOperateService.zrange("activity_to_cancel_order_key",0,length);
				for(String str:set)
				{
					long eventId1=0;
					// Only members that split into exactly four parts are parsed, and the event id
					// is the fourth, e.g. "5_1001_wx_77" gives 77. A channel id containing "_"
					// changes the part count, leaves eventId1 at 0 and skips the entry.
					if(str.split("_").length==4)
					{
						eventId1=Long.parseLong(str.split("_")[3]);
					}
					if(eventId1>0&&eventId1==eventId)
					{
						// Removing and re-adding with the current millisecond time moves the
						// entry's score to now without changing the member.
						activityCacheOperateService.zrem("activity_to_cancel_order_key", str);
						activityCacheOperateService.zadd("activity_to_cancel_order_key",new Date().getTime(), str);
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Collects the master keys to keep. The orders given become the exclusion list for the nin
		// filter below.
		List<Long> list = new ArrayList<Long>();
		for(ActivityOrdersBean order: exceptOrders) {
			list.add(order.getPh_key());
		}
		Criteria criteria = Criteria.where("event_id").is(eventId).and("ph_key").nin(list).andOperator(Criteria.where("assemble_status").is("G"));

		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Update upt = new Update();
		upt.set("tmdd", new Date().getTime()/1000);
		// The row count is not checked here, unlike uptOrderAssembleStatus, so updating zero
		// groups is not an error.
		upt.set("assemble_status", "X");

		storage.update(query,upt,ActivityOrdersBean.class);

	}

	/**
	 * Same bulk move as the overload above, with no exclusions and no cache step: every G order of
	 * the event becomes X.
	 */
	@Override
	public void updateOtherAssembleToOver(long eventId) {
		Criteria criteria = Criteria.where("event_id").is(eventId).andOperator(Criteria.where("assemble_status").is("G"));

		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Update upt = new Update();
		upt.set("tmdd", new Date().getTime()/1000);
		upt.set("assemble_status", "X");

		storage.update(query,upt,ActivityOrdersBean.class);

	}

	/**
	 * Validates a join request against its parent group and returns the same orders instance, with
	 * the parent's end date copied in. The parent must exist, be in G and not be past its end
	 * date. Headcount must stay within activity.getAssemble_num(), and the customer must not
	 * already be in the group. Every failure throws ServiceException code 10000.
	 */
	@Override
	public ActivityOrdersBean setAssembleActivityOrdersBean(ActivityOrdersBean orders,ActivityDefBean activity)
			throws Exception {
		Criteria criteria = Criteria.where("ph_key").is(orders.getParent_order_id());
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		ActivityOrdersBean orderParent=storage.selectOne(query, ActivityOrdersBean.class);
		if(orderParent == null || orderParent.getAssemble_status() == null)
		{
			throw new ServiceException("10000","此拼团不存在");
		}
		if(!orderParent.getAssemble_status().equals("G"))
		{
			throw new ServiceException("10000","状态异常或者此团已经结束");
		}
		// A parent with no end date skips the time check and is treated as open.
		if(orderParent.getAssemble_end_date() != null)

		{
			if(orderParent.getAssemble_end_date().getTime() < new Date().getTime())
			{
				throw new ServiceException("10000","此团已经结束");
			}
		}
		//检查拼团参与用户，不可以大于最大人数
		List<String> joinUsers = activityJoinLimitService.joinAssembleUser(orders.getParent_order_id());
		// An empty join list is rebuilt from the group's G orders. Each addJoinAssembleUser call
		// gets that order's num and the group size, and a false return means the group is full.
		// The local list is appended to, so the checks below see the rebuilt users.
		if(joinUsers.size() == 0) {
			//缓存为空时，先把拼团中等待状态的订单用户放入缓存
			criteria = Criteria.where("parent_order_id").is(orders.getParent_order_id()).and("assemble_status").is("G");
			query = new Query(criteria);
			List<ActivityOrdersBean> list = storage.select(query, ActivityOrdersBean.class);
			for(ActivityOrdersBean order: list) {
				if(activityJoinLimitService.addJoinAssembleUser(orders.getParent_order_id(), order.getCid(), (int)order.getNum(), activity.getAssemble_num())) {
					joinUsers.add(order.getCid());
				}else {
					throw new ServiceException("10000","此拼团已经满员");
				}
			}

		}
		// The size counts list entries, while orders.getNum() is a quantity. With assemble_num 3
		// and two users joined, num 1 passes (2 + 1 = 3, not > 3), but num 2 fails with 超过购买数量 (2
		// + 2 = 4 > 3).
		if(joinUsers.size() >= activity.getAssemble_num()) {
			throw new ServiceException("10000","此拼团已经满员");
		}else if(joinUsers.size() + orders.getNum() > activity.getAssemble_num()) {
			throw new ServiceException("10000","超过购买数量");
		}

		// The duplicate check runs after the capacity checks, so a returning customer in a full
		// group gets the full-group message.
		if(joinUsers.contains(orders.getCid())) {
			throw new ServiceException("10000","您已经参与了此拼团");
		}

		// A child order inherits the master's deadline, so the whole group expires together.
		orders.setAssemble_end_date(orderParent.getAssemble_end_date());

		return orders;
	}

	/**
	 * Builds up to three group summaries for an event and status. RowBounds(0,3) caps the grouped
	 * query. Each summary has parent_order_id, remain_num, and then countdown, assemble_status and
	 * memberlist taken from one fetch of all orders under those parents.
	 */
	@Override
	public List<Map<String,Object>> listAssembleByGroup(String assembleStatus,ActivityDefBean activity) {
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		RowBounds rowBounds = new RowBounds(0,3);
		Map<String, Object> map = new HashMapCase();
		map.put("event_id", activity.getEvent_id());
		map.put("assemble_status", assembleStatus);
		List<Map<String,Object>> list  = db.selectList("list_assenmble_group_status",map,rowBounds);

		if(list == null || list.size() == 0)return new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> result  = new ArrayList<Map<String,Object>>();
		List<Long> listParentId = new ArrayList<Long>();
		for(Map<String,Object> row : list) {
			// The cast requires the mapped statement to return parent_order_id as a Long.
			listParentId.add((Long)row.get("parent_order_id"));
			Map<String,Object> item = new HashMapCase();
			item.put("parent_order_id", (Long)row.get("parent_order_id"));
			// Seats left is the group size minus the grouped num, e.g. assemble_num 5 and num 3
			// give remain_num 2.
			item.put("remain_num",  activity.getAssemble_num() - Long.parseLong(row.get("num")+""));
			result.add(item);
		}
		//拼团列表需要把子单也返回
		Criteria criteria = Criteria.where("parent_order_id").in(listParentId);
		// One query loads every order of all listed groups instead of one query per group.
		Query query = new Query(criteria);
		List<ActivityOrdersBean> listOrder = storage.select(query, ActivityOrdersBean.class);
		long parent_order_id = 0;
		for(Map<String,Object> row:result) {
			parent_order_id = (Long)row.get("parent_order_id");
			List<Map<String,Object>> memberlist = new ArrayList<Map<String,Object>>();
			long cuntdown = 0;
			for(int i=0;i<listOrder.size();i++)
			{
				ActivityOrdersBean order=listOrder.get(i);
				// The master row supplies the group's countdown and status. Countdown is whole
				// seconds left, e.g. an end 90500 ms after now gives 90, and it turns negative
				// once the end has passed.
				if(parent_order_id == order.getPh_key()) {
					// 计算团 结束时间

					cuntdown = (order.getAssemble_end_date().getTime() - new Date().getTime())/1000;
					row.put("countdown", cuntdown);
					row.put("assemble_status", order.getAssemble_status());
				}
				// The master also passes this test, since its parent_order_id equals its own
				// ph_key, and it is flagged is_master 1. Orders with a null status are listed
				// under any requested status.
				if(( order.getAssemble_status() == null || order.getAssemble_status().equals(assembleStatus)) && parent_order_id == order.getParent_order_id()) {

					Map<String,Object> me = new HashMap< String,Object>();

					me.put("cust_img", order.getCust_img());
					me.put("cust_name", order.getCust_name());
					me.put("cid", order.getCid());
					me.put("is_master", order.getParent_order_id() == order.getPh_key() ? 1: 0);
					memberlist.add(me);
				}
			}

			row.put("memberlist", memberlist);
		}
		return result;
	}

	/**
	 * Fills the caller's map with the master's assemble_status and a memberlist of orders whose
	 * status equals the master's, and returns the same map. A missing master gives an empty
	 * memberlist and no assemble_status key.
	 */
	@Override
	public Map<String,Object>  listAssembleUserGroup(long parent_order_id, String assemble_status,Map<String,Object>map) {

		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Criteria criteria = Criteria.where("parent_order_id").in(new Object[] { parent_order_id });
		Query query = new Query(criteria);
		List<ActivityOrdersBean> listOrder = storage.select(query, ActivityOrdersBean.class);

		List<Map<String,Object>> memberlist = new ArrayList<Map<String,Object>>();
		ActivityOrdersBean parentOrder = null;
		// There is no break here, so if several rows had the master key the last one would win.
		for(int i=0;i<listOrder.size();i++)
		{
			ActivityOrdersBean order=listOrder.get(i);
			if(parent_order_id == order.getPh_key()) {
				parentOrder = order;
			}
		}
		if(parentOrder == null) {
			map.put("memberlist", new ArrayList<Map<String,Object>>());
			return map;
		}
		map.put("assemble_status",parentOrder.getAssemble_status());
		String parentOrderAssembleStatus=parentOrder.getAssemble_status();
		for(int i=0;i<listOrder.size();i++)
		{
			ActivityOrdersBean order=listOrder.get(i);
			//同一个拼团需要展示主单和子单
			if( parentOrder.getAssemble_status().equals(order.getAssemble_status())) {
				Map<String,Object> me = new HashMap< String,Object>();

				me.put("cust_img", order.getCust_img());
				me.put("cust_name", order.getCust_name());
				me.put("cid", order.getCid());
				me.put("is_master", order.getParent_order_id() == order.getPh_key() ? 1: 0);
				//主单处于J状态时不返回成员
				if(order.getParent_order_id() == order.getPh_key() && order.getAssemble_status().equals("J")) {
					map.put("memberlist", new ArrayList<Map<String,Object>>());
					return map;
				}
				if(order.getAssemble_status() == null || order.getAssemble_status().equals(parentOrderAssembleStatus)) {
					memberlist.add(me);
				}
			}
		}
		map.put("memberlist", memberlist);
		return map;
	}


	/**
	 * Variant returning just the member list, with each member's assemble_status added and no J
	 * special case. An unknown master gives an empty list.
	 */
	@Override
	public List<Map<String,Object>>  listAssembleUserGroup(long parent_order_id) {

		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Criteria criteria = Criteria.where("parent_order_id").in(new Object[] { parent_order_id });
		Query query = new Query(criteria);
		List<ActivityOrdersBean> listOrder = storage.select(query, ActivityOrdersBean.class);

		List<Map<String,Object>> memberlist = new ArrayList<Map<String,Object>>();
		ActivityOrdersBean parentOrder = null;
		for(int i=0;i<listOrder.size();i++)
		{
			ActivityOrdersBean order=listOrder.get(i);
			if(parent_order_id == order.getPh_key()) {
				parentOrder = order;
			}
		}
		if(parentOrder == null)return memberlist;
		for(int i=0;i<listOrder.size();i++)
		{
			ActivityOrdersBean order=listOrder.get(i);
			if( parentOrder.getAssemble_status().equals(order.getAssemble_status())) {
				Map<String,Object> me = new HashMap< String,Object>();

				me.put("cust_img", order.getCust_img());
				me.put("cust_name", order.getCust_name());
				me.put("cid", order.getCid());
				me.put("assemble_status", order.getAssemble_status());
				me.put("is_master", order.getParent_order_id() == order.getPh_key() ? 1: 0);
				memberlist.add(me);
			}
		}
		return memberlist;
	}

	/**
	 * For each expired order from listByAssembleToOver, cancels points, then refunds cash, then
	 * sends a type-2 message and finally sets order status F and group status C. Any failed step
	 * before the message uses continue, so that order keeps its statuses. A ServiceException from
	 * uptOrderAssembleStatus is not caught and stops the remaining orders.
	 */
	@Override
	public void refundpayAll() throws Exception {
		//退款（积分退款，现金退款）
		ServiceSession session = new ServiceSession();
		// Guards against the same ph_key appearing twice in one run. The continue for a repeat
		// skips the whole rest of the loop for that row, including refund and status updates.
		Set<Long> set = new HashSet<Long>();
		List<ActivityOrdersBean> list = listByAssembleToOver();
		for (ActivityOrdersBean order :list) {
			//退积分
			if (order.getPoints()>0) {
				// One session is reused across orders; only its ent_id is reset, and only for
				// orders with points.
				session.setEnt_id(order.getEnt_id());
				try {
					if (set.contains(order.getPh_key()))continue;
					set.add(order.getPh_key());
					buyCouponService.doCancelOrder(session, session.getEnt_id(), session.getUser_name(), "拼团过期取消", "2",order.getChannel_id(),
							String.valueOf(order.getPh_key()),"C","");
				} catch (Exception e) {
					e.printStackTrace();
					// A points cancellation that failed leaves the order as it is, for the next run.
					continue;
				}
			}

			//退款
			if (order.getAmount()>0) {
				try {
					ServiceResponse resp = refundpay(order);
						String order_no = String.valueOf(order.getPh_key());
						// 记录退款支付信息
						String url = RestClientUtils.getRestUtils().queryServiceURI("omw.payattach.add")
								.replace("{gh_state}", order.getGh_state());
						// refundResult keeps the refund call's data. resp is then reused for the
						// payattach call, whose outcome is never examined, so a failed attach
						// record does not stop the order from being closed.
						JSONObject refundResult = (JSONObject) resp.getData();
						JSONObject jsonPayAttach = new JSONObject();
						// The attach record is keyed by RGIF plus the order number, so repeated
						// runs for one order produce the same ids.
						jsonPayAttach.put("orderid", "RGIF".concat(order_no));
						jsonPayAttach.put("payid", "RGIF".concat(order_no));
						jsonPayAttach.put("paytype", "REFUND");
						jsonPayAttach.put("paydata", createRefundInfo(order));
						jsonPayAttach.put("notify_url", "");
						jsonPayAttach.put("notify_dat", "");
						// result_code joins the two refund codes, e.g. "SUCCESS||SUCCESS".
						// result_msg joins three error fields the same way.
						jsonPayAttach
								.put("result_code",
										String.format("%s||%s", refundResult.get("result_code"),
												refundResult.get("return_code")));
						jsonPayAttach.put("result_msg",
								String.format("%s||%s||%s", refundResult.get("err_code_des"),
										refundResult.get("return_msg"), refundResult.get("errmsg")));
						jsonPayAttach.put("openid", order.getWxid());
						jsonPayAttach.put("attach", order.getGh_state());
						try {
							resp = RestClientUtils.getRestUtils().sendRequest(session, url, jsonPayAttach.toJSONString(),
									"payattach");
						} catch (Exception ex) {
							resp = ServiceResponse.buildFailure(session, "10000", ex.getMessage());
						}
						// A refund that failed leaves the order as it is, for the next run.
						if (!"SUCCESS".equalsIgnoreCase(refundResult.getString("return_code"))
								|| !"SUCCESS".equalsIgnoreCase(refundResult.getString("result_code"))) {
							continue;
						}
				} catch (Exception e) {
					// Covers exceptions from refundpay, the cast of its data and the attach-record
					// build; any of them skips the order for this run.
					e.printStackTrace();
					continue;
				}
			}
			//发送消息
			ActivityDefBean activity = activityDefService.getActivityDef(order.getEnt_id(), order.getEvent_id());
			// The message is only sent when the activity definition still exists, but the status
			// updates below run either way.
			if(activity != null) {
				sendMsg(order, activity,2);
			}
			activityOrderService.uptOrderStatus(order.getEnt_id(), order.getChannel_id(), String.valueOf(order.getPh_key()), null, "F",order.getEvent_id());
			//修改拼团状态
			uptOrderAssembleStatus(order.getEnt_id(), order.getChannel_id(), String.valueOf(order.getPh_key()),null, "C",order.getEvent_id());

		}
	}
	/**
	 *退款JSON创建
	 */
	public JSONObject createRefundInfo(ActivityOrdersBean order) {
		// Fees are sent in the smallest currency unit: the PrecisionUtils.mul product of the
		// amount and 100 is truncated by intValue, e.g. 1234.0 becomes 1234. refund_fee equals
		// total_fee, so the whole paid amount is refunded.
		JSONObject jsonRefund = new JSONObject();
		String order_no = String.valueOf(order.getPh_key());
		// The refund and trade numbers derive only from ph_key (RCOP and BCOP prefixes), so every
		// call for an order produces the same identifiers.
		jsonRefund.put("out_refund_no", "RCOP".concat(order_no));
		jsonRefund.put("refund_fee", new Double (PrecisionUtils.mul(order.getAmount(),100)).intValue());
		jsonRefund.put("body", "订单退回金钱");
		jsonRefund.put("out_trade_no", "BCOP".concat(order_no));
		jsonRefund.put("total_fee", new Double (PrecisionUtils.mul(order.getAmount(),100)).intValue());
		jsonRefund.put("openid", order.getWxid());
		jsonRefund.put("attach", order.getGh_state());
		return jsonRefund;
	}
	/**
	 * Sends the refund built by createRefundInfo to the service URI "omw.refundpay", with
	 * {gh_state} replaced, through the "RestClientUtils_Wechat" client. A thrown exception,
	 * including one from logging a null response, is turned into a failure response with code
	 * 10000.
	 */
	@Override
	public ServiceResponse refundpay(ActivityOrdersBean order) {
		ServiceSession session = new ServiceSession();
		session.setEnt_id(order.getEnt_id());
		ServiceResponse resp = null;
		String url = RestClientUtils.getRestUtils().queryServiceURI("omw.refundpay")
				.replace("{gh_state}", order.getGh_state());
		JSONObject jsonRefund = createRefundInfo(order);
		getLogger().info("退款URL:"+url);
		try
		{
			resp = RestClientUtils.getRestUtils("RestClientUtils_Wechat").sendRequest(session, url, jsonRefund.toJSONString(),
					"refundpay");
			getLogger().info("退款resp:"+resp.toString());
			getLogger().info("退款resp:"+resp.getData());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			getLogger().info("错误原因:"+ex.getMessage());
			if (resp != null)
			{
				getLogger().info("refundpay失败！  returncode:"+resp.getReturncode()+" data:"+resp.getData());
			}
			resp = ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
		// This branch only logs; the response is returned unchanged whatever its return code.
		if (!ServiceResponse.SUCCESS.equals(resp.getReturncode()))
		{
			getLogger().info("refundpay成功！  returncode:"+resp.getReturncode()+" data:"+resp.getData());
			getLogger().info("returncode:"+resp.getReturncode()+" data:"+resp.getData());
		}
		return resp;
	}

	/**
	 * Builds a message payload for one order and queues it as an ASSEMBLE_SEND / WECHATMSG task
	 * for the order's ent_id. type is passed through as given. The key appends a UniqueID to
	 * ph_key, so repeated calls for one order queue separate tasks.
	 */
	@Override
	public void sendMsg(ActivityOrdersBean ordersBean,ActivityDefBean activity,int type) {
		SimpleDateFormat sdftime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		JSONObject data = new JSONObject();

		data.put("order_no", ordersBean.getPh_key());
		data.put("ent_id", ordersBean.getEnt_id());

		data.put("name",ordersBean.getCust_name());
		data.put("mobile",ordersBean.getMobile());
		data.put("join_date", sdftime.format(ordersBean.getPh_timestamp()));
		data.put("openid", ordersBean.getWxid());
		//1:成功 2：失败
		data.put("type",type);
		data.put("couponName",activity.getCoupon_type_name());
		// Coupon validity is chosen in order: the activity's fixed end date, else now plus
		// validity_days (e.g. 7 gives this moment a week ahead), else the text 不限时间.
		if(activity.getValidity_edate() != null) {
			data.put("couponValidity",sdftime.format(activity.getValidity_edate()));
		}else if(activity.getValidity_days() > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, (int)activity.getValidity_days());

			data.put("couponValidity",sdftime.format(calendar.getTime()));
		}else {
			data.put("couponValidity","不限时间");
		}
		data.put("cid",ordersBean.getCid());
		data.put("amount",ordersBean.getAmount());
		data.put("points",ordersBean.getPoints());

		String keyvalue=ordersBean.getPh_key()+"-"+UniqueID.getUniqueID();

		TaskProducer.produce(ordersBean.getEnt_id(), "ASSEMBLE_SEND", "WECHATMSG",keyvalue, data);

	}

	/**
	 * Returns seats left in the group headed by parent_order_id. It gives 0 if the master or its
	 * activity is missing or the group is already Y, the full assemble_num when the grouped query
	 * finds no row, and otherwise assemble_num minus that row's num.
	 */
	@Override
	public long getAssembleRemainNum(long parent_order_id, boolean no_time_check) {
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Criteria criteria = Criteria.where("parent_order_id").in(new Object[] { parent_order_id });
		Query query = new Query(criteria);
		List<ActivityOrdersBean> listOrder = storage.select(query, ActivityOrdersBean.class);
		ActivityOrdersBean parentOrder = null;
		for(int i=0;i<listOrder.size();i++)
		{
			ActivityOrdersBean order=listOrder.get(i);
			if(parent_order_id == order.getPh_key()) {
				parentOrder = order;
				break;
			}
		}
		if(parentOrder == null)return 0;
		long eventId = parentOrder.getEvent_id();
		long entId = parentOrder.getEnt_id();

		ActivityDefBean activityDefBean = activityDefService.getActivityDef(entId,eventId);

		if(activityDefBean == null)return 0;

		if(parentOrder.getAssemble_status() != null && parentOrder.getAssemble_status().equals("Y"))
		{
			//已经成功
			return 0;
		}
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		RowBounds rowBounds = new RowBounds(0,3);
		Map<String, Object> map = new HashMapCase();
		map.put("event_id", eventId);
		map.put("parent_order_id", parent_order_id);
		// A master in any status other than G or X is counted as C with the time check off. For G
		// or X the master's own status is the filter, and the time check is skipped only when the
		// caller asks.
		if(parentOrder.getAssemble_status() != null && (!parentOrder.getAssemble_status().equals("G") && !parentOrder.getAssemble_status().equals("X"))){
			//拼团已不在等待或过期状态时，按C状态且不校验时间统计
			map.put("assemble_status", "C");
			map.put("no_time_check", "1");
		}else {
			if(no_time_check)
			{
				map.put("no_time_check", "1");
			}
			if(parentOrder.getAssemble_status().equals("X") || parentOrder.getAssemble_status().equals("G") ) {
				map.put("assemble_status", parentOrder.getAssemble_status());
			}
		}
		List<Map<String,Object>> list  = db.selectList("list_assenmble_group_status",map,rowBounds);
		if(list == null || list.size() == 0) {
			return activityDefBean.getAssemble_num();
		}
		// Only the first row is used, e.g. assemble_num 5 and num 2 return 3.
		for(Map<String,Object> row : list) {
			return  (activityDefBean.getAssemble_num() - Long.parseLong(row.get("num")+""));
		}
		return 0;
	}

	/**
	 * Builds a one-element list describing a single group: remain_num, countdown, assemble_status
	 * and memberlist, with the master first. It returns an empty list when the master row is
	 * missing or in J.
	 */
	@Override
	public List<Map<String,Object>> listAssembleMainGroup(long parent_order_id, ActivityDefBean activity) {
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		RowBounds rowBounds = new RowBounds(0,3);
		Map<String, Object> map = new HashMapCase();
		map.put("event_id", activity.getEvent_id());
		map.put("parent_order_id", parent_order_id);
		map.put("no_time_check", "1");

		map.put("assemble_status", "G");

		// The grouped count is always taken for G with no time check. remain_num is set from it
		// here and may be replaced further down.
		List<Map<String,Object>> list  = db.selectList("list_assenmble_group_status",map,rowBounds);
		Map<String,Object> item = new HashMapCase();
		if(list == null || list.size() == 0) {
			item.put("parent_order_id", parent_order_id);
			item.put("remain_num",  activity.getAssemble_num());
		}else{
			Map<String,Object> row = list.get(0);
			item.put("parent_order_id", (Long)row.get("parent_order_id"));
			item.put("remain_num",  activity.getAssemble_num() - Long.parseLong(row.get("num")+""));


		}

		List<Map<String,Object>> result  = new ArrayList<Map<String,Object>>();


		Criteria criteria = Criteria.where("ph_key").is(parent_order_id);
		Query query = new Query(criteria);
		ActivityOrdersBean parentRow = storage.selectOne(query, ActivityOrdersBean.class);
		if(parentRow == null || parentRow.getAssemble_status().equals("J")) {
			return result;
		}
		//计算团 结束时间

		long cuntdown = 0;
		if(parentRow.getAssemble_end_date() !=null)
		{
			// Countdown stays 0 when the master has no end date; otherwise it is whole seconds
			// left and negative after expiry.
			cuntdown = (parentRow.getAssemble_end_date().getTime() - new Date().getTime())/1000;
		}
		item.put("countdown", cuntdown);
		List<Map<String,Object>> memberlist = new ArrayList<Map<String,Object>>();

		//加入团长信息
		Map<String,Object> me = new HashMap< String,Object>();
		// The master is always added first, so memberlist is never empty once this point is
		// reached.
		me.put("cust_img", parentRow.getCust_img());
		me.put("cust_name", parentRow.getCust_name());
		me.put("cid", parentRow.getCid());
		me.put("is_master", parentRow.getParent_order_id() == parentRow.getPh_key() ? 1: 0);
		memberlist.add(me);
		//查询与团长同状态的团员
		criteria = Criteria.where("parent_order_id").is(parent_order_id).and("ph_key").ne(parent_order_id)
				.and("assemble_status").is(parentRow.getAssemble_status());

		// Members are the other orders of the group in the master's status. The query already
		// excludes the master, and the loop check below excludes it again.
		query = new Query(criteria);

		List<ActivityOrdersBean> listOrder=storage.select(query, ActivityOrdersBean.class);

		for(ActivityOrdersBean order: listOrder) {
			if(order.getPh_key() != parent_order_id) {
				me = new HashMap< String,Object>();
				me.put("cust_img", order.getCust_img());
				me.put("cust_name", order.getCust_name());
				me.put("cid", order.getCid());
				me.put("is_master", 0);
				memberlist.add(me);
			}
		}

		// With no G row from the grouped count, seats left are recounted from the orders sharing
		// the master's status (the master included, as it is its own parent). For example,
		// assemble_num 5 with nums 1 and 2 gives 2. Finding no such orders gives assemble_num
		// minus 1.
		if((list == null || list.size() == 0)) {

			item.put("parent_order_id", parent_order_id);
			if(parentRow.getAssemble_status().equals("J")) {
				item.put("remain_num",  activity.getAssemble_num());
			}else if(!parentRow.getAssemble_status().equals("G")) {

				criteria = Criteria.where("parent_order_id").is(parent_order_id).and("assemble_status").is(parentRow.getAssemble_status());
				query = new Query(criteria);
				List<ActivityOrdersBean>  listOrders = storage.select(query,ActivityOrdersBean.class);
				if(listOrders != null && listOrders.size() > 0){
					item.put("remain_num",  activity.getAssemble_num() - getOrdersBuyNum(listOrders));

				}else{
					item.put("remain_num",  activity.getAssemble_num() - 1);
				}

			}
		}



		item.put("assemble_status", parentRow.getAssemble_status());

		item.put("memberlist", memberlist);

		result.add(item);

		return result;

	}

	/**
	 * Sets the order's deadline to now plus assemble_countdown seconds, e.g. 86400 gives the same
	 * time tomorrow. A countdown of zero or less leaves the order untouched.
	 */
	@Override
	public void updateAssembleEndDate(long orderId,ActivityDefBean activity) {
		Criteria criteria = Criteria.where("ph_key").is(orderId);
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Calendar calendar = Calendar.getInstance();
		if(activity.getAssemble_countdown() > 0)
		{
			calendar.add(Calendar.SECOND, (int)activity.getAssemble_countdown());
			Update upt = new Update();
			upt.set("assemble_end_date", calendar.getTime());
			storage.update(query,upt,ActivityOrdersBean.class);
		}

	}

	@Override
	public ActivityOrdersBean getByPhKey(long ph_key,long event_id) {
		Criteria criteria = Criteria.where("ph_key").is(ph_key).and("event_id").is(event_id);
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		return storage.selectOne(query, ActivityOrdersBean.class);
	}

	/**
	 * Does not cancel anything itself: each J order of the group with order status N or P is added
	 * to the cancel sorted set, scored with the current time. The member is built in the same
	 * field order that uptOrderAssembleStatus removes and that the four-part parsing reads.
	 */
	@Override
	public void cacelOrderWhenAssembleSuccess(long parentOrderId) {
		List<String> order_status = new ArrayList<String>();
		order_status.add("N");
		order_status.add("P");
		Criteria criteria = Criteria.where("parent_order_id").is(parentOrderId).and("assemble_status").is("J").and("order_status").in(order_status);
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		List<ActivityOrdersBean> listOrder = storage.select(query, ActivityOrdersBean.class);

		for(ActivityOrdersBean order: listOrder) {
			activityCacheOperateService.zadd("activity_to_cancel_order_key", (new Date()).getTime(), order.getEnt_id()+"_"+String.valueOf(order.getPh_key())+"_"+order.getChannel_id() +"_"+order.getEvent_id());
		}
	}

	/**
	 * Ends an event's groups in three independent steps, each in its own try/catch so one failure
	 * does not block the rest: clear the cached activity, move end dates to now, then re-score the
	 * event's cancel-queue entries.
	 */
	@Override
	public void activityAssambleExp(long eventId,long entID)
	{
		try
		{
			// 清理 缓存里面的活动部分信息
			activityDefService.delCache(entID, eventId, 2021);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// 把拼团订单的结束时间设置为当前时间
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();

		try
		{
			List<String> status = new ArrayList<String>();
			status.add("G");
			status.add("J");
			// Only deadlines still in the future are pulled back; groups already past their end
			// keep their original date.
			Criteria criteria = Criteria.where("event_id").is(eventId).and("assemble_status").in(status).and("assemble_end_date").gt(new Date());
			Query query = new Query(criteria);
			storage = (FMybatisTemplate) getStorageOperations();
			Update upt = new Update();
			upt.set("tmdd", new Date().getTime() / 1000);
			upt.set("assemble_end_date", new Date());
			storage.update(query, upt, ActivityOrdersBean.class);
			// J orders that never got an end date are also given one, so they count as ended too.
			criteria = Criteria.where("event_id").is(eventId).and("assemble_status").in("J").and("assemble_end_date").is(null);
			query = new Query(criteria);
			storage = (FMybatisTemplate) getStorageOperations();
			upt = new Update();
			upt.set("tmdd", new Date().getTime() / 1000);
			upt.set("assemble_end_date", new Date());
			storage.update(query, upt, ActivityOrdersBean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// 拼团过期回来取消的订单
		getLogger().info("取消订单拼团的设置为退款"+eventId);
		try
		{
			// Same re-scoring as in updateOtherAssembleToOver: entries for this event get the
			// current time as score.
			long length = activityCacheOperateService.zcard("activity_to_cancel_order_key");
			if(length>0)
			{
				Set<String> set=activityCacheOperateService.zrange("activity_to_cancel_order_key",0,length);
				for(String str:set)
				{
					long eventId1=0;
					if(str.split("_").length==4)
					{
						eventId1=Long.parseLong(str.split("_")[3]);
					}
					if(eventId1>0&&eventId1==eventId)
					{
						activityCacheOperateService.zrem("activity_to_cancel_order_key", str);
						activityCacheOperateService.zadd("activity_to_cancel_order_key",new Date().getTime(), str);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public List<ActivityOrdersBean> listAssembleOrderByPid(long parentOrderId,long ent_id) {
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		// The ent_id filter keeps a parent id from matching orders of another enterprise. A null
		// result becomes an empty list.
		Criteria criteria = Criteria.where("parent_order_id").is(parentOrderId).and("ent_id").is(ent_id);
		Query query = new Query(criteria);
		List<ActivityOrdersBean> listOrder = storage.select(query, ActivityOrdersBean.class);
		if(listOrder == null)return new ArrayList<ActivityOrdersBean>();
		return listOrder;
	}

	@Override
	public int getOrdersBuyNum(List<ActivityOrdersBean> list) {
		// Adds up the quantities of the orders, e.g. nums 1, 2 and 3 give 6. A null or empty list
		// gives 0, and the compound assignment narrows each addition to int.
		if(list == null || list.size() == 0) {
			return 0;
		}
		int num = 0;
		for(ActivityOrdersBean order :list) {
			num += order.getNum();
		}
		return num;
	}
	
	
}
