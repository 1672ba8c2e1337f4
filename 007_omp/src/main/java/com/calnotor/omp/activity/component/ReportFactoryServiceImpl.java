/*
 * Serves two report reads. doGetPayattachValid runs a named MyBatis select for one date and the
 * session's enterprise, and the date defaults to today. It returns the rows under the key
 * payattach, and getPayattachValid does nothing but delegate to it. activityorderSearch returns
 * the orders of the session's enterprise whose ph_key appears in a comma-separated list.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("calnotor.omp.activity.reportfactory")
public class ReportFactoryServiceImpl extends BasicComponent {
	
	 /**
	 * 取惠购支付数据
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception 
	 */
	public ServiceResponse getPayattachValid(ServiceSession session,JSONObject jsonparam) throws Exception{
		return doGetPayattachValid(session,jsonparam);
	}

	/**
	 * 取惠购支付数据
	 * execdate 日期
	 */
	public ServiceResponse doGetPayattachValid(ServiceSession session,JSONObject jsonparam) throws Exception {
		
		// A missing session or param is answered with a failure response rather than an exception.
		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "session");
		
		if (StringUtils.isEmpty(jsonparam)) {
		    return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "param");
		}
		
		if (!(jsonparam instanceof JSONObject)) {
		    throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		
		// 取日期(yyyy-MM-dd)，默认当天
		String execDate = getParamWithCheck(jsonparam, "execdate", false, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		
		// The raw MyBatis session is taken from the storage template so that the named statement
		// can run with a plain parameter map.
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String,Object> map = new HashMap<String,Object>();
		// The statement gets the date as yyyy-MM-dd text and the enterprise id, each bound by its
		// key name.
		map.put("execdate", execDate);
		map.put("ent_id", session.getEnt_id());
		getLogger().info("抽取惠购支付数据,"+execDate+",start..............................");
		List<Map<String,Object>> list = db.selectList("select_payattach_valid", map);
		// The two log lines bracket the query, and the second one reports how many rows came back.
		getLogger().info("抽取惠购支付数据,"+execDate+",end,total:"+list.size()+"条..............................");
		
		JSONObject result = new JSONObject();
		result.put("payattach",list);
		return ServiceResponse.buildSuccess(result);

	}
	
	public ServiceResponse activityorderSearch(ServiceSession session,JSONObject jsonparam) throws Exception{
	       
	       JSONObject result = new JSONObject();
 	 
	        // A ph_key of "A1,B2" splits into two keys matched with in, and only orders of the
	        // session's enterprise are kept.
	        Criteria criteria = Criteria.where("ph_key").in(jsonparam.getString("ph_key").split(",")).and("ent_id").is(session.getEnt_id());
			Query query = new Query(criteria);
			FMybatisTemplate storage = null;
			storage = (FMybatisTemplate) getStorageOperations();	
			List<ActivityOrdersBean> orders = storage.select(query,ActivityOrdersBean.class);
			result.put("activityorders", orders);		
		    return ServiceResponse.buildSuccess(result);
		 	 
}
	
}
