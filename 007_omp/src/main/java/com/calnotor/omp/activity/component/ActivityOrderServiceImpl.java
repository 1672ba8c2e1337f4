/*
 * Reads activity orders from storage by building Spring Data Criteria queries and running them
 * through the storage template taken from the base service. getOrder finds one order by channel,
 * enterprise and a fixed nsta value, and matches the order number against either ph_key or
 * exchangebillno. listOrderByStatusAndExchageMode filters by cid, exchange mode and status, and
 * can narrow the results by a keyword across four fields. It counts every match, then fetches a
 * single page of them.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.intf.ActivityOrderService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ActivityOrderServiceImpl extends BasicComponentService<ActivityOrdersBean> implements ActivityOrderService {
	
	@Override
	public ActivityOrdersBean createOrder(ServiceSession session,JSONObject jsonparam) {
		return null;
	}

	@Override
	public void insertOrder(ActivityOrdersBean order) {
	}

	@Override
	public ActivityOrdersBean getOrder(long ent_id,String channel_id, String order_no) {
		
		// These equality filters are chained with and, so every one of them must hold.
		Criteria criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id);
		// The order number may be stored in either field, so a match on either one qualifies.
		Criteria criteria2 = new Criteria().orOperator(Criteria.where("ph_key").is(order_no), Criteria.where("exchangebillno").is(order_no));
		// Attaching the OR group with andOperator makes it apply together with the equality
		// filters, not as an alternative to them.
		criteria = criteria.andOperator(criteria2);
		Query query = new Query(criteria);
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();
	
		return storage.selectOne(query,ActivityOrdersBean.class);
	}

	@Override
	public int updateOrderStatus(long ent_id, String order_no, String newStatus) {
		return 0;
	}

	public ServiceResponse listOrderByStatusAndExchageMode(
			ServiceSession session, JSONObject jsonparam) throws Exception {
		String order_status = jsonparam.getString("order_status");
		String exchage_mode = jsonparam.getString("exchage_mode");
		String key = jsonparam.getString("key");
		String cid = jsonparam.getString("cid");
		// A missing pageno defaults to 1 and a missing pagesize to 100; a value that is present is
		// used as given.
		int pageno = jsonparam.getInteger("pageno") == null ? 1 : jsonparam.getInteger("pageno");
		int pagesize = jsonparam.getInteger("pagesize") == null ? 100 : jsonparam.getInteger("pagesize");
		Criteria criteria = null;	
		JSONObject jsonret = new JSONObject();		
		// A query for status M also returns orders in status S, the literals added below, so one
		// listing covers both awaiting express and delivered.
		if(order_status.equals(ActivityConstant.OrderStatus.WAITFOREXPRESS)){
			List<String> list = new ArrayList<String>();
			list.add("M");
			list.add("S");
			
			criteria = Criteria.where("cid").is(cid)
					.and("exchage_mode").is(exchage_mode)
				    .and("order_status").in(list);		
		}
		else
		{			
			 criteria = Criteria.where("cid").is(cid)
					.and("exchage_mode").is(exchage_mode)
				    .and("order_status").is(order_status);
		}
		
		if (key != null && !key.equals("")) {
			// A pattern holding % signs is a LIKE pattern to the storage, so key matches anywhere
			// in the field. For example, key "abc" matches any text containing "abc".
			Pattern pattern = Pattern.compile("%" + key + "%",Pattern.CASE_INSENSITIVE);
			Criteria criteriaLike = new Criteria();
			criteriaLike.orOperator(
					Criteria.where("coupon_type_name").regex(pattern),
					Criteria.where("mobile").regex(pattern),
					Criteria.where("cust_name").regex(pattern),
					Criteria.where("ph_key").regex(pattern)
					);
			// The keyword group is joined with AND, so a row must pass the base filters and match
			// at least one of the four fields.
			criteria.andOperator(criteriaLike);
		}
					
	    Query query = new Query(criteria);
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();
		// The count runs before skip and limit are set, so total covers all pages, not only the
		// page returned.
		jsonret.put("total", storage.count(query, ActivityOrdersBean.class));
		jsonret.put("pageno", pageno);
		jsonret.put("pagesize", pagesize);	   
	   // 分页查询
		query.skip((pageno - 1) * pagesize);
		// With the skip set just above, pageno 3 and pagesize 20 skip 40 rows and return at most
		// the next 20.
		query.limit(pagesize);	
	    List<ActivityOrdersBean> orders = storage.select(query,ActivityOrdersBean.class);
		jsonret.put("list", orders);
	    return ServiceResponse.buildSuccess(jsonret);
	}

}
