/*
 * Runs the expiry-reminder job over named SQL statements. genRemindList inserts reminder rows,
 * updateRemindList and delRemindList maintain them, and listExpireRemindTable pages through the
 * list and publishes one RemindEvent per row through the Spring context. All four build their
 * statement parameters with getParam, which turns the request's sdate and edate into a date window
 * widened by remindDay. Each opens its own storage handle and destroys it in a finally block.
 */
package com.calnotor.ocm.membership.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.mq.remind.RemindEvent;
import com.calnotor.ocm.membership.mq.remind.RemindEventData;
import com.calnotor.ocm.membership.service.ExpireRemindService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.HashMapCase;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.xxl.job.core.log.XxlJobLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class ExpireRemindServiceImpl extends BasicComponent implements ExpireRemindService  {
	/**
	 * Days added past edate, read as text from configuration with a default of 3. getParam parses
	 * it and replaces an empty value with 1.
	 */
	@Value("${ocm.membership.expireday:3}")
	private String remindDay;

	/**
	 * Rows read per page from the reminder list, default 500. An empty value falls back to 500.
	 */
	@Value("${ocm.membership.pagesize:500}")
	private String spagesize;
	
	/**
	 * 分页读取到期提示列表，逐条发布提示事件
	 */
	@Override
	public int listExpireRemindTable(JSONObject jsonparam) {
		int sendNum = 0;
		FStorageOperations storage = null;
		
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd");
		try {
			storage = this.getStorageOperations();
			Map<String, Object> param = this.getParam(jsonparam);
			
			int pageno = 0;
			int pagesize = 500;
			if (!StringUtils.isEmpty(spagesize)) {
				pagesize = Integer.parseInt(spagesize);
			}
			
			boolean iscontinue = true;
			RowBounds rowBounds = null;
			SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
			
			do {
				// Offset is pageno times pagesize; with 500 per page, the third pass (pageno 2)
				// starts at row 1000. The loop stops at the first empty page.
				rowBounds = new RowBounds(pageno * pagesize, pagesize);
				List<Map<String, Object>> cidList = ((FMybatisTemplate)storage).getSqlSessionTemplate().selectList("mybatis.sql.remindlist", param, rowBounds);
				ApplicationContext ac = SpringBeanFactory.getContext();
				if(cidList != null && cidList.size() > 0) {
					// Rows are counted even when no application context is available and no events
					// are published for them.
					sendNum += cidList.size();
					if(ac != null) {
						for(int i = 0; i < cidList.size(); i++) {
							// exp_date is turned into a yyyy-MM-dd string before the row becomes a
							// JSONObject, so SimpleDateFormat must be given a Date or a number
							// here.
							cidList.get(i).put("exp_date", formatter.format(cidList.get(i).get("exp_date")));
							RemindEventData remindEventData = new RemindEventData((JSONObject)JSONObject.toJSON(cidList.get(i)));
							RemindEvent remindEvent = new RemindEvent(remindEventData);  
							ac.publishEvent(remindEvent);
						}
					}
				} else {
					iscontinue = false;
				}
				
				pageno++ ;
			} while(iscontinue);
			
		} catch (Exception e) {
			// Any failure is logged to the job log and rethrown, which ends paging. Events already
			// published for earlier rows stay published.
			XxlJobLogger.log("出错了，请检查{}",e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if(storage != null) {
				storage.destroy();
			}
		}
		return sendNum;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int genRemindList(JSONObject jsonparam) {
		int items = 0;
		FStorageOperations storage = null;
		
		try {
			storage = this.getStorageOperations();
		
			// Returns the number of rows the insert statement reports.
			items = ((FMybatisTemplate)storage).getSqlSessionTemplate().insert("mybatis.sql.genremindlist",this.getParam(jsonparam));
			
		} finally {
			if(storage != null) {
				storage.destroy();
			}
		}
		
		return items;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int updateRemindList(JSONObject jsonparam) {
		FStorageOperations storage = null;
		int uptnum = 0;
		
		try {
			storage = this.getStorageOperations();
			// The statement runs through insert, and its reported row count is returned.
			uptnum = ((FMybatisTemplate)storage).getSqlSessionTemplate().insert("mybatis.sql.uptremindlist",this.getParam(jsonparam));
		} finally {
			if(storage != null) {
				storage.destroy();
			}
		}
		return uptnum;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delRemindList(JSONObject jsonparam) {
		FStorageOperations storage = null;
		
		try {
			storage = this.getStorageOperations();
			((FMybatisTemplate)storage).getSqlSessionTemplate().insert("mybatis.sql.delRemindlist",this.getParam(jsonparam));
		} finally {
			if(storage != null) {
				storage.destroy();
			}
		}
	}

	private Map<String,Object> getParam(JSONObject jsonparam) {
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd");
		
		// An empty setting is replaced by 1 and stored in the field, so later calls see 1 too.
		if(StringUtils.isEmpty(remindDay)) {
			remindDay = "1";
		}
		
		Date edate = new Date();
		Date sdate = new Date();
		// A missing edate or sdate defaults to the current time.
		if(jsonparam.containsKey("edate")) {
			edate = jsonparam.getDate("edate");
		}
		if(jsonparam.containsKey("sdate")) {
			sdate = jsonparam.getDate("sdate");
		}
		// The window ends remindDay days after edate; with edate today and remindDay 3, the end is
		// three days from now.
		Date expdate = DateUtils.addDays(edate, Integer.parseInt(remindDay));
		Map<String,Object> param = new HashMapCase();
		// The window starts one day before sdate.
		param.put("sdate", sp.format(DateUtils.addDays(sdate, -1)));
		param.put("edate", sp.format(expdate));
		if(jsonparam.containsKey("cid")) {
			param.put("cid", jsonparam.get("cid"));
		}
		if (jsonparam.containsKey("basecode")) {
			param.put("basecode", jsonparam.get("basecode"));
		}
		if (jsonparam.containsKey("last_order_billno")) {
			param.put("last_order_billno", jsonparam.get("last_order_billno"));
		}
		if (jsonparam.containsKey("last_order_date")) {
			param.put("last_order_date", jsonparam.get("last_order_date"));
		}
		// deldate is three days before sdate, whatever remindDay is.
		param.put("deldate", sp.format(DateUtils.addDays(sdate, -3)));
		
		return param;
	}
}
