/*
 * Enforces daily and per-customer participation limits for activities by keeping cache lists of
 * "ok" tokens. Initializers fill a list sized from the activity bean, and for customers from
 * queried or cached grab counts. Check methods remove tokens and push them back on refusal, and
 * refunds push tokens back within a stored cap. Each list key carries the current yyyy-MM-dd date,
 * so each day uses new lists, filled once under a day-long lock. Stock counters on the cached
 * activity bean are corrected by updateActivityNumDayinit and changed by updateActivityNumDay, and
 * queued activity keys are drained later by flushCacheActivity. Smaller helpers track group-join
 * members per parent order and a request frequency lock.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.calnotor.ocp.common.Cache.AutoCallTime;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.component.MapUtils;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.task.ActivityScheduleTask;
import com.calnotor.omp.activityRefactor.utils.ActivityCacheKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityJoinLimitService extends BasicComponent implements IActivityJoinLimitService{
	private static final Log logger = LogFactory.getLog(ActivityJoinLimitService.class);
	
	@Autowired
	IActivityDefService activityDefService;
	
	@Autowired
	IActivityExeService activityExeService;
	
	/**
	 * Every token list, lock, counter, expiry and cached bean in this class is read or written
	 * through this service.
	 */
	@Autowired
	IActivityCacheOperateService activityCacheOperateService;

	@Override
	public ActivityDefBean getCacheByEventId(long entId, long eventId,int nsta,boolean isRefund) {
		// Keys have the form ActivityDefBean_entId_eventId_nsta_isRefund; with isRefund false this
		// matches the ACTIVITY_KEY form built by getCacheKey, so both read the same cached bean.
		String key=getActivityCacheKey(entId, eventId, nsta, isRefund);
		return (ActivityDefBean) activityCacheOperateService.getObject(key);
	}

	@Override
	public void initJoinSumLimitEveryDay(ActivityDefBean activityDefBean) {
		// A daily total of zero means no daily cap, so no token list is built; the check methods
		// treat zero the same way and pass.
		if (activityDefBean.getTotnum_day()==0L) return ;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new Date());
		String key=getCacheKey(activityDefBean,null,date,ActivityCacheKey.JOINLIMIT_SUM_KEY);
		String keyPrimitive=getCacheKey(activityDefBean,null,date,ActivityCacheKey.JOINLIMIT_SUM_KEY_PRIMITIVE);
		
		// The lock key contains the dated list key and lasts 86400 seconds, so only the first
		// caller of each day fills the list and later callers skip it instead of pushing a second
		// set of tokens.
		if (activityCacheOperateService.lock("lockEveryDay"+key, 86400) ) {
			// One "ok" token per remaining daily unit; a restnum_day of zero gives an empty array,
			// and the cast to int truncates very large long values.
			String[] strings = new String[(int) activityDefBean.getRestnum_day()];
			Arrays.fill(strings, "ok");
			activityCacheOperateService.lpush(key,strings);
			
			// The primitive value records the day's full capacity, tokens plus units already
			// grabbed today; e.g. 8 tokens and grabbednum_day 2 store 10. Refunds of orders from
			// earlier days read it to cap how many tokens they may add back.
			if (activityDefBean.getGrabbednum_day()>0) {
				activityCacheOperateService.saveCacheByKey(keyPrimitive, 86400, activityCacheOperateService.llen(key)+activityDefBean.getGrabbednum_day());  //存入本地变量 
			}else {
				activityCacheOperateService.saveCacheByKey(keyPrimitive, 86400, activityCacheOperateService.llen(key));  //存入本地变量 
			}
			
			// Expiry is set after pushing, so the list lapses after a day even if it is never
			// drained.
			activityCacheOperateService.expire(key,86400);
		}
	
		
	}
	
	@AutoCallTime(Service = "ACT",KeyArgIndex = 99,KeyName = "")
	@Override
	public void initJoinLimitUserEveryDay(ActivityDefBean activityDefBean,String cid,String channel_id,boolean getAllFromCache) throws Exception {
		// With neither a daily nor a lifetime customer limit there is nothing to count, matching
		// the unconditional true in hasJoinLimitPowerActiviyUserToDay.
		if (activityDefBean.getCustlimit_day()==0L&&activityDefBean.getCustlimit()==0L) return ;
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new Date());
		String key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);
		String primitiveKey=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY_PRIMITIVE);
		
		// Per-customer, per-day lock: the list for this cid is filled at most once per lock
		// period.
		if (!activityCacheOperateService.lock("lockUserEveryDay"+key, 86400) ) return ;
	
		 
		Map<String, Object> mapnum = null;
		// Grab counts come either from the select_activitycustsum query or from
		// activityExeService; either way grabnum is compared with custlimit and grabnum_day with
		// custlimit_day, each defaulting to 0 when absent.
		if (getAllFromCache==false) {
			SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
			Map<String, Object> map = new HashMapCase();
			map.put("ent_id", activityDefBean.getEnt_id());
			map.put("channel_id", channel_id);
			map.put("event_id", activityDefBean.getEvent_id());
			map.put("cid", cid);
			map.put("today", sdf.format(new Date()));
			mapnum = db.selectOne("select_activitycustsum", map);
		}else {
			mapnum = activityExeService.geteventcustgrabnum(
					activityDefBean.getEnt_id(),
					cid,
					activityDefBean.getEvent_id(),
					channel_id);
		}
	    long grabnum = MapUtils.getLong(mapnum, "grabnum", 0L);
	    long grabnum_day = MapUtils.getLong(mapnum, "grabnum_day", 0L);
	 
	    // Only a lifetime limit: tokens are custlimit minus grabnum, e.g. limit 5 with 3 grabbed
	    // gives 2 tokens; with nothing left, 0 is stored as the primitive and the list is not
	    // touched.
	    if(activityDefBean.getCustlimit_day()==0L&&activityDefBean.getCustlimit()!=0L) {
	    	
	    	if (activityDefBean.getCustlimit()-grabnum<=0L) { 
	    		activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, 0L);  //存入本地变量 
	    		return ; 
	    	}
	    	long sum = activityDefBean.getCustlimit()-grabnum;
			 String[] strings = new String[(int) sum];
			 Arrays.fill(strings, "ok");
			 activityCacheOperateService.lpush(key,strings);
	    }else if(activityDefBean.getCustlimit()!=0L&&activityDefBean.getCustlimit()-grabnum<activityDefBean.getCustlimit_day()) {
	    	    
			// Some grabs already happened today, so the tokens are the smaller of the daily remainder,
			// custlimit_day minus grabnum_day, and the lifetime remainder.
			if (grabnum_day>0 && activityDefBean.getCustlimit_day() > grabnum_day) {
				long sum = Math.min(activityDefBean.getCustlimit_day() - grabnum_day, activityDefBean.getCustlimit() - grabnum);
				if (sum <= 0L) {
					activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, 0L);  //存入本地变量 
					return;
				}
				String[] strings = new String[(int) sum];
				Arrays.fill(strings, "ok");
				activityCacheOperateService.lpush(key, strings);
			} else if (grabnum_day > 0 && activityDefBean.getCustlimit_day() <= grabnum_day) {
				
				// Today's grabs already reached the daily limit, so zero is stored and no tokens
				// are pushed.
				activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, 0L);  //存入本地变量 
				return;
			} else {
				// No positive grab count today: only the lifetime remainder counts, which the
				// outer condition already made smaller than custlimit_day, e.g. custlimit 10,
				// grabnum 8 and custlimit_day 3 give 2 tokens.
				if (activityDefBean.getCustlimit() - grabnum <= 0L) {
					activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, 0L);  //存入本地变量 
					return;
				}
				String[] strings = new String[(int) (activityDefBean.getCustlimit() - grabnum)];
				Arrays.fill(strings, "ok");
				activityCacheOperateService.lpush(key, strings);
			}
	    }else{
	    	 
	    	// Reached when only a daily limit exists or the lifetime remainder is at least
	    	// custlimit_day; a negative count is clamped so it cannot raise the token count.
	    	if (grabnum_day<0) grabnum_day = 0L;

	    	  // E.g. custlimit_day 3 with 1 grabbed today pushes 2 tokens.
	    	  if (activityDefBean.getCustlimit_day() - grabnum_day<=0L){
	    		  activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, 0L);  //存入本地变量 
	    		  return ;
	    	  }
	    		  
			  String[] strings = new String[(int) (activityDefBean.getCustlimit_day() - grabnum_day)];
			  Arrays.fill(strings, "ok");
			  activityCacheOperateService.lpush(key,strings);
	      
	     }
	    
	    // Reached only after tokens were pushed; the primitive becomes this customer's cap for the
	    // day, list length plus today's grabs, which refundAndReturnActivityChance uses for orders
	    // of earlier days.
	    activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, activityCacheOperateService.llen(key)+grabnum_day);  //存入本地变量 
		activityCacheOperateService.expire(key,86400);
 
	}
	
	
 
	@Override
	public boolean hasJoinLimitPowerActiviyUserToDay(ActivityDefBean activityDefBean,int num, String cid) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// No customer limit means unlimited, so true is returned without touching any list.
		if (activityDefBean.getCustlimit_day()==0L&&activityDefBean.getCustlimit()==0L) return true;
		String date = sdf.format(new Date());
		String key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);
		
		long length = activityCacheOperateService.llen(key);
		 
		// Length is read first, but other callers can take tokens between this read and the
		// removal below, which the next branch handles.
		if (length == 0 || length < num) {
			return false;
		}else {
			long sum= activityCacheOperateService.lrem(key, num, "ok");
			
			// lrem can remove fewer than num when tokens ran out in between; the removed ones are
			// pushed back one by one so a refused caller keeps no partial share.
			if (sum<num) { //若不够库存
				for (int i = 0; i < sum; i++) {
					activityCacheOperateService.lpush(key,"ok");
				}
				return false;
			}else {
				length = activityCacheOperateService.llen(key);
				// The emptied list is deleted; the day's primitive value lives under its own key
				// and is not affected.
				if (length==0) {
					activityCacheOperateService.delCacheByKey(key); //删除key,节约内存
				}
			
				return true;
			}
		}
	}
	

	@Override
	public boolean hasJoinLimitSumPowerActiviyToday(ActivityDefBean activityDefBean,int num, String cid) throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		
		// Same pattern as the customer check, but on the shared daily list, whose key getCacheKey
		// builds without the cid.
		if (activityDefBean.getTotnum_day()==0L) return true;
		String date = sdf.format(new Date());
		String key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_SUM_KEY);
		
		long length = activityCacheOperateService.llen(key);
		 
		// The daily total is checked after the customer token was already taken. On refusal, num
		// customer tokens go back when a customer limit exists.
		if (length == 0 || length < num) {
		     
		    //总量不足时,归还单人限量的机会
		 
		    if (activityDefBean.getCustlimit_day()>0||activityDefBean.getCustlimit()>0) {
		    	// key now points at the customer list, and one token per unit of num is pushed
		    	// back to it.
		    	key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);
		    	for (int i = 0; i < num; i++) {
					activityCacheOperateService.lpush(key,"ok");
				}
		    }
		    
			return false;
		}else {
			long sum = activityCacheOperateService.lrem(key, num, "ok");
			
			if (sum<num) { //若不够库存
				// Only the daily tokens actually removed are handed to returnActivityChance, which
				// pushes that many back to the customer list when a customer limit exists and to
				// the daily list.
				returnActivityChance(activityDefBean,cid,(int) sum); //返回已获得的库存
				return false;
			}else {
				length = activityCacheOperateService.llen(key);
				if (length==0) {
					activityCacheOperateService.delCacheByKey(key); //删除key,节约内存
				}
			
				return true;
			}
		}
	}
	
	@Override
	public boolean checkJoinLimitActiviyToday(ActivityDefBean activityDefBean, int num, String cid) throws Exception {
		
		// Read-only variant: it inspects lengths, removes no tokens, and returns false as soon as
		// a limited list holds fewer than num.
		boolean sumJoinLimit = false;
		boolean userJoinLimit = false;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new Date());
		String key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_SUM_KEY);
		
		long length = activityCacheOperateService.llen(key);
		 
		if (activityDefBean.getTotnum_day()==0L) {
			sumJoinLimit = true;
		}else {
			if (length == 0 || length < num) return false; //只检查是否还有机会
			sumJoinLimit = true;
		}
		
		if (activityDefBean.getCustlimit_day()==0L&&activityDefBean.getCustlimit()==0L) {
			 userJoinLimit = true;
		}else {
			
			key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);
			length = activityCacheOperateService.llen(key);
			
			if (length == 0 || length < num) return false; //只检查是否还有机会
			userJoinLimit = true;
		}
		
		
		if (sumJoinLimit&&userJoinLimit) {
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public void returnActivityChance(ActivityDefBean activity,String cid,int num) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    String date = sdf.format(new Date());
	   
	    // Tokens go back only to lists whose limit exists, e.g. num 2 with a daily total and no
	    // customer limit pushes 2 tokens to the daily list only.
	    if (activity.getCustlimit_day()>0||activity.getCustlimit()>0){
			String key=getCacheKey(activity,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);  
			for (int i = 0; i < num; i++) {
				activityCacheOperateService.lpush(key,"ok");
			}
	 
		}
	    
	    if (activity.getTotnum_day()>0){
			String key=getCacheKey(activity,cid,date,ActivityCacheKey.JOINLIMIT_SUM_KEY); 
			for (int i = 0; i < num; i++) {
				activityCacheOperateService.lpush(key,"ok");
			}
			
		}
	}
	
	@Override
	public ActivityDefBean updateActivityNumDayinit(ActivityDefBean activityDefBean,boolean reflush,int repeatTrySum) throws Exception {
		 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(new Date());
		// termdate marks the day the stored daily counters belong to; comparing it with today
		// decides whether daily counts are carried over or reset.
		String termDate = sdf.format(activityDefBean.getTermdate());
		String key = getCacheKey(activityDefBean,null,null,ActivityCacheKey.ACTIVITY_KEY);
		
		long starttime = System.currentTimeMillis();
		//重新从cache加载
		
		ActivityDefBean newActivityDefBean = (ActivityDefBean) activityCacheOperateService.getObject(key);
		
		// A cached bean replaces the argument and cancels a forced refresh, so recalculation runs
		// only when the cache is empty or the cached termdate is not today.
		if (newActivityDefBean != null) {
			activityDefBean=newActivityDefBean;
			reflush = false;
		}
		 
		//如果不强制刷新,且termdate是今天
		if (reflush==false&&termDate.equals(today)) {
			return activityDefBean;
		}
	 
		// Short one-second lock per ph_key; on failure the method sleeps 500 ms and calls itself
		// again, giving up after four failed attempts, about two seconds, and returning the bean
		// unchanged.
		if(!activityCacheOperateService.lock("lock"+this.getClass().getSimpleName()+activityDefBean.getPh_key(),1)) {
			Thread.sleep(500); //休息0.5秒
			
			repeatTrySum++;
			if(repeatTrySum>=4) {
				ServiceLogs.debuglog(this.getClass().getSimpleName()+"updateActivityNumDayinit", "2秒锁定不住redis"+activityDefBean.getPh_key(), starttime);
				return activityDefBean;
			}
			else
				return updateActivityNumDayinit(activityDefBean,reflush,repeatTrySum);
		}
		
		// Daily stock may not exceed total stock, e.g. totnum 50 with totnum_day 80 becomes 50;
		// with a total and no daily figure, the daily figure becomes the total.
		if (activityDefBean.getTotnum()>0&&activityDefBean.getTotnum_day()>0 
				&&activityDefBean.getTotnum()<activityDefBean.getTotnum_day()) {
			activityDefBean.setTotnum_day(activityDefBean.getTotnum()); //如果日期库存大于总库存,就设置为总库存
		 
		}
		
		if (activityDefBean.getTotnum()>0&&activityDefBean.getTotnum_day()==0) { //加载后基本没用
			
			activityDefBean.setTotnum_day(activityDefBean.getTotnum());
		}
		 
		long grabbednum_day = activityDefBean.getGrabbednum_day();
		if (!termDate.equals(today)) {//如果termdate已经不是今天了,说够当前的数量都是之前留下的,重置为0
			grabbednum_day=0L;
		}
		
		 //如果termdate是今天
		if (termDate.equals(today)&&activityDefBean.getTotnum_day()>0) {
			  
			 // On the same day, restnum is recomputed as totnum minus grabbednum only when that
			 // difference is positive.
			 if (activityDefBean.getTotnum()>0) {
				 if (activityDefBean.getTotnum()-activityDefBean.getGrabbednum()>0) {
					 activityDefBean.setRestnum(activityDefBean.getTotnum()-activityDefBean.getGrabbednum());
				 }
			 }
			 
			 // When today's grabs already use up the daily stock, restnum_day becomes 0 and the
			 // bean is saved to the database and cache at once; otherwise totnum_day shrinks to
			 // the remainder, e.g. 10 daily with 4 grabbed leaves 6.
			 if (activityDefBean.getTotnum_day()-grabbednum_day<=0) {
				 
				 activityDefBean.setRestnum_day(0L);
				 
				 activityDefService.updateMysql(activityDefBean.getEnt_id(), activityDefBean.getEvent_id(), activityDefBean.getNsta(), activityDefBean);
				 activityCacheOperateService.saveCacheByKey(key,-1, activityDefBean);
				 return activityDefBean;
			 }else {
				 activityDefBean.setTotnum_day(activityDefBean.getTotnum_day()-grabbednum_day);
			 }
		}
		
		// Without a total, the daily figure alone sets today's remaining stock.
		if (activityDefBean.getTotnum_day()>0 && activityDefBean.getTotnum()==0 ) {
		    activityDefBean.setRestnum_day(activityDefBean.getTotnum_day()); //矫正restnum_day
		    activityDefBean.setRestnum(0); //额度随后矫正
		}else
		if(activityDefBean.getRestnum()>0){ 
			
			if (termDate.equals(today)) 
				if (activityDefBean.getTotnum()>0) //如果restnum已经大于0并且termdate是今天,需要从数据库更新数据
				 activityDefBean.setRestnum(activityDefBean.getTotnum()-activityDefBean.getGrabbednum());
				else
				activityDefBean.setRestnum(0L); //若至为0,前面会设值
				
			// Worked case: totnum 100, grabbednum 95, restnum 5, totnum_day 10, termdate
			// yesterday; restnum 5 is at most 10, so totnum_day and restnum_day both become 5.
			if (activityDefBean.getRestnum()<=activityDefBean.getTotnum_day()) {
				//如果剩余库存小于等于当前库存,将当前库存设置为剩余库存
				activityDefBean.setTotnum_day(activityDefBean.getRestnum());
				activityDefBean.setRestnum_day(activityDefBean.getRestnum());
			}else {
				//如果剩余库存大于当前库存,设置当前日期库存为剩余库存
				if (activityDefBean.getTotnum_day()==0) {
					activityDefBean.setRestnum_day(activityDefBean.getRestnum());
					activityDefBean.setTotnum_day(activityDefBean.getRestnum());
				}else {
					activityDefBean.setRestnum_day(activityDefBean.getTotnum_day());
				}
			}
		}else {
			if (termDate.equals(today)) { //若重复请求刷新update
				if (activityDefBean.getTotnum()>0) //如果restnum为0并且termdate是今天,尝试从数据库更新数据(剩余额度矫正)
				activityDefBean.setRestnum(activityDefBean.getTotnum()-activityDefBean.getGrabbednum()+activityDefBean.getRestnum());
				else
				activityDefBean.setRestnum(0L); //若至为0,前面会设值
			}
			
			activityDefBean.setRestnum_day(activityDefBean.getTotnum_day()); //若grabbend==0,activityDefBean.getTotnum_day()这时已经为剩余量
		}
		
		// Moving termdate to now marks the counters as today's, so a later same-day call without
		// reflush returns early with the cached bean.
		if (!termDate.equals(today)) {
			activityDefBean.setTermdate(new Date());
			activityDefBean.setGrabbednum_day(0);
		}
		 
		// The corrected bean goes to updateMysql and to the cache with -1 as the expiry argument,
		// the value used for every activity bean save in this class.
		activityDefService.updateMysql(activityDefBean.getEnt_id(), activityDefBean.getEvent_id(), activityDefBean.getNsta(), activityDefBean);
		activityCacheOperateService.saveCacheByKey(key,-1, activityDefBean);
	  
		return activityDefBean;
	}
	
 
	
	@Override
	public ActivityDefBean updateActivityNumDay(ActivityDefBean activityDefBean,int num) throws Exception {

		// Waits for the same per-ph_key lock as updateActivityNumDayinit, retrying every 500 ms
		// with no retry limit.
		if(!activityCacheOperateService.lock("lock"+this.getClass().getSimpleName()+activityDefBean.getPh_key(),1)) {
			Thread.sleep(500); //休息0.5秒
			return updateActivityNumDay(activityDefBean,num);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String key = getCacheKey(activityDefBean,null,null,ActivityCacheKey.ACTIVITY_KEY);
		
		//重新从cache加载数据,并且termdate是今天
		activityDefBean = updateActivityNumDayinit(activityDefBean,false,0);
		
		String today = sdf.format(new Date());
		String termDate = sdf.format(activityDefBean.getTermdate());
		
		if (activityDefBean.getTotnum()>0) {
			// restnum drops by num only when a total exists, while grabbednum always grows by num.
			activityDefBean.setRestnum(activityDefBean.getRestnum()-num);
		}else 
		if (activityDefBean.getTotnum()==0) {
			activityDefBean.getTotnum_day();
		}

		activityDefBean.setGrabbednum(activityDefBean.getGrabbednum()+num);
		
		//不限量
		if (activityDefBean.getTotnum_day()==0) {

			activityDefBean.setRestnum_day(0L);

		}else if(activityDefBean.getTotnum_day()>0 &&termDate.equals(today)) { //限量额度并且termdate是今天
			if (activityDefBean.getRestnum_day()-num>0) {
				activityDefBean.setRestnum_day(activityDefBean.getRestnum_day()-num);
			}else{
				activityDefBean.setRestnum_day(0L);
			}
		}else { //限量额度
			// Otherwise restnum_day is set from totnum_day only when it exceeds num; if not,
			// restnum_day keeps its value.
			if (activityDefBean.getTotnum_day()>num) {
				activityDefBean.setRestnum_day(activityDefBean.getTotnum_day()-num);
			}
		}

		activityDefBean.setGrabbednum_day(activityDefBean.getGrabbednum_day()+num); //总是相加，不用从updateActivityNumDayinit那里取
	 
		//同步更新库存到缓存
		activityCacheOperateService.saveCacheByKey(key,-1, activityDefBean);
	
		//库存异步更新到数据库
		activityCacheOperateService.lpush(ActivityScheduleTask.class.getSimpleName()+"updateActivity",key);
		
		// The bean was saved above and its key queued on the updateActivity list, which
		// flushCacheActivity drains into updateMysql calls when updateDb is true.
		logger.info("\n"+activityDefBean.getPh_key() +"已抢张数每天:" +activityDefBean.getGrabbednum_day());
		return activityDefBean;
	}

	@Override
	public String getCacheKey(ActivityDefBean activity,String cid, String date,ActivityCacheKey type) {
	 
		String key=null;
		
		// Key shapes: ACTIVITY_KEY ignores date and cid and ends in _false; the daily key is
		// ActivityDefBean_phKey_date, the customer key appends _cid, and the primitive keys append
		// _primitive. An unmatched type returns null.
		if (ActivityCacheKey.ACTIVITY_KEY.equals(type)) {
			 
			key = ActivityDefBean.class.getSimpleName()+"_"+activity.getEnt_id()+"_"+activity.getEvent_id()+"_"+
					activity.getNsta()+"_"+false;
			
		}else if(ActivityCacheKey.JOINLIMIT_SUM_KEY.equals(type)) {
				key = ActivityDefBean.class.getSimpleName()+"_"+activity.getPh_key()+"_"+date;
				
		}else if(ActivityCacheKey.JOINLIMIT_SUM_KEY_PRIMITIVE.equals(type)){
				key = ActivityDefBean.class.getSimpleName()+"_"+activity.getPh_key()+"_"+date+"_primitive"; //用于本地缓存变量
		}else if(ActivityCacheKey.JOINLIMIT_USER_SUM_KEY.equals(type)){
			key = ActivityDefBean.class.getSimpleName()+"_"+activity.getPh_key()+"_"+date+"_"+cid;
		}else if(ActivityCacheKey.JOINLIMIT_USER_SUM_KEY_PRIMITIVE.equals(type)){
			key = ActivityDefBean.class.getSimpleName()+"_"+activity.getPh_key()+"_"+date+"_"+cid+"_primitive"; //用于本地缓存
		}
		
		return key;
	}

	@Override
	public void tabToUpdateStock(ActivityDefBean activity, long num) {
		// Each unit of num is queued as one copy of the activity key; flushCacheActivity counts
		// the copies back, so num 3 becomes one updateActivityNumDay call with 3. Zero or negative
		// queues nothing.
		String key = getCacheKey(activity,null,null,ActivityCacheKey.ACTIVITY_KEY);
		
		if (num>0)
		for (int i = 0; i < num; i++) {
			activityCacheOperateService.lpush(ActivityScheduleTask.class.getSimpleName()+"updateActivityStock",key);
		}
	}

	@Override
	public String getActivityCacheKey(long entId, long eventId,int nsta,boolean isRefund) {
		String key = ActivityDefBean.class.getSimpleName()+"_"+entId+"_"+eventId+"_"+
				nsta+"_"+isRefund;
		return key;
	}

	@SuppressWarnings("unlikely-arg-type")
	@Override
	public void refundAndReturnActivityChance(ActivityDefBean activity,ActivityOrdersBean orders) throws Exception {
		
		ActivityDefBean activityCache = getCacheByEventId(activity.getEnt_id(), activity.getEvent_id(), 2021,false);
        // A cached bean, when found, replaces the argument so the refund adjusts current counters.
        if(activityCache!=null) activity=activityCache;
		
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    String date = sdf.format(new Date());
	   
	    String key = getCacheKey(activity,orders.getCid(),date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);  
	    String primitiveKey = getCacheKey(activity,orders.getCid(),date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY_PRIMITIVE);
	    
	    
	    // An order placed today returns all its customer tokens, since they were taken from
	    // today's list.
	    if (sdf.format(new Date()).equals(sdf.format(orders.getPh_timestamp()))) {
	    	if (activity.getCustlimit_day()>0||activity.getCustlimit()>0){ 
			
				for (int i = 0; i < orders.getNum(); i++) {
					activityCacheOperateService.lpush(key,"ok");
				} 
		    }
		}else {
			// For an order from an earlier day, tokens are added to today's list only while the
			// stored primitive cap allows, e.g. custlimit_day 3, primitive 2, refund of 2: one
			// token is pushed, the primitive reaches 3 and the loop stops. Without a stored
			// primitive nothing is pushed.
			long primitiveLength = 0L;
			
			if (activityCacheOperateService.getObject(primitiveKey) != null) {
				primitiveLength = 
						Long.parseLong(activityCacheOperateService.getObject(primitiveKey)+"");
				
				if (activity.getCustlimit_day()>0 && activity.getCustlimit_day()>primitiveLength) {
					logger.info("primitiveLength="+primitiveLength);
					for (int i = 0; i < orders.getNum(); i++) {
						activityCacheOperateService.lpush(key,"ok");
				        primitiveLength++;
				        logger.info("单人增加限量cid="+orders.getCid());
				        logger.info("单人增加限量primitiveLength="+primitiveLength);
				        if (primitiveLength == activity.getCustlimit_day()) break;
				     }
				}
				
				// With only a lifetime limit, custlimit is the cap instead.
				if (activity.getCustlimit_day()==0&&activity.getCustlimit()>0) {
		
					for (int i = 0; i < orders.getNum(); i++) {
						logger.info("primitive  Length="+primitiveLength);  
						activityCacheOperateService.lpush(key,"ok");
				        primitiveLength++;
				        logger.info("单人增加限量cid="+orders.getCid());
				        logger.info("单人增加限量primitiveLength="+primitiveLength);
				        if (primitiveLength == activity.getCustlimit()) break;
					}
				}
				
				activityCacheOperateService.saveCacheByKey(primitiveKey, 86400, primitiveLength);  //存入本地变量 
				
			}
			
		}
	    
	    // Grab counters fall by the order's num but never below 0; restnum rises only when a total
	    // exists.
	    activity.setGrabbednum_day(
	    		activity.getGrabbednum_day()-orders.getNum()<0 ? 
 	    				0L: activity.getGrabbednum_day()-orders.getNum());
	    
	    activity.setGrabbednum(
	    		activity.getGrabbednum()-orders.getNum()<0 ? 
	    				0L:activity.getGrabbednum()-orders.getNum());
	  
	    if(activity.getTotnum()>0)
	    activity.setRestnum(
	    		activity.getRestnum()+orders.getNum());
	    
	    key = getCacheKey(activity,null,date,ActivityCacheKey.JOINLIMIT_SUM_KEY);  
	  
	    // Same split for the daily list: a same-day order pushes all its tokens back and raises
	    // restnum_day by one per token.
	    if (sdf.format(new Date()).equals(sdf.format(orders.getPh_timestamp()))) {
			if (activity.getTotnum_day()>0){
				for (int i = 0; i < orders.getNum(); i++) {
					activityCacheOperateService.lpush(key,"ok");
					 
					activity.setRestnum_day(
				    		activity.getRestnum_day()+1);
				}
			}
		}else {
			 
			String keySumPrimitive = getCacheKey(activity,null,date,ActivityCacheKey.JOINLIMIT_SUM_KEY_PRIMITIVE);  
			logger.info("keySumPrimitive="+keySumPrimitive);
			long primitiveSumLength = 0L;
 
			if (activityCacheOperateService.getObject(keySumPrimitive) != null) {
				primitiveSumLength = 
						Long.parseLong(activityCacheOperateService.getObject(keySumPrimitive)+"");
				logger.info("primitiveSumLength="+primitiveSumLength);
				// The cap here comes from activityDefService.getActivityDef rather than the cached
				// bean; a daily total of 0 there means no cap, so all num tokens are pushed.
				ActivityDefBean noCacheActivity = activityDefService.getActivityDef(activity.getEnt_id(), activity.getEvent_id());
				
				if (noCacheActivity!=null&&(primitiveSumLength<noCacheActivity.getTotnum_day()||noCacheActivity.getTotnum_day()==0)) {
					for (int i = 0; i < orders.getNum(); i++) {
						activityCacheOperateService.lpush(key,"ok");
						primitiveSumLength++;
						
						if (noCacheActivity.getTotnum_day()>0)
						activity.setRestnum_day(
					    		activity.getRestnum_day()+1);
						if (noCacheActivity.getTotnum_day()>0&&
								primitiveSumLength == noCacheActivity.getTotnum_day()) break;
					}
					
					logger.info("primitiveSumLengthNew="+primitiveSumLength);
					activityCacheOperateService.saveCacheByKey(keySumPrimitive, 86400, primitiveSumLength);  //存入本地变量 
				}
				
			}
			
		}
	    
		
	    key = getCacheKey(activity,null,null,ActivityCacheKey.ACTIVITY_KEY);  
	    // The refunded bean is saved to the cache and passed to updateMysql directly, not through
	    // the updateActivity queue.
	    activityCacheOperateService.saveCacheByKey(key, -1, activity);
	 
	    activityDefService.updateMysql(activity.getEnt_id(), activity.getEvent_id(), activity.getNsta(), activity);
	}

	@Override
	public void flushCacheActivity(boolean updateDb) throws Exception {
		String key = ActivityScheduleTask.class.getSimpleName()+"updateActivityStock";
		Map<String, Integer> keyMaps = new HashMap<String, Integer>();
		
		// Pops every queued activity key and counts copies, e.g. a queue of A, A, B gives A:2 and
		// B:1, so each activity gets one updateActivityNumDay call with its total.
		if(activityCacheOperateService.llen(key) >0) {
			
			activityCacheOperateService.delCacheByKey("task_updateActivityStock_andGrabbed");
			activityCacheOperateService.lock("task_updateActivityStock_andGrabbed",30);
			
			while (activityCacheOperateService.llen(key)>0) {
				String activityKey = activityCacheOperateService.rpop(key);
				if(keyMaps.containsKey(activityKey)) {
					int num = keyMaps.get(activityKey);
					num++;
					keyMaps.put(activityKey, num);
				}else {
					keyMaps.put(activityKey, 1);
				}
			}
		}
		
		for (String str : keyMaps.keySet()) {
	    	ActivityDefBean activity = (ActivityDefBean) activityCacheOperateService.getObject(str);
	    	if (activity != null) {
	    		// A failure is printed for that activity and does not stop the others; its popped
	    		// keys are not queued again.
	    		try{
	    			System.err.println(activity.getEvent_id()+"减库存: "+ keyMaps.get(str));
	    			updateActivityNumDay(activity, keyMaps.get(str));
	    		}catch (Exception e) {
	    			e.printStackTrace();
				}
	    		
			}
		}
		
		// Without updateDb only stock counters change; queued database writes wait for a later
		// call with updateDb true.
		if (updateDb==false) return ;
		
		key = ActivityScheduleTask.class.getSimpleName()+"updateActivity";
		Set<String> keys = new HashSet<String>();
		
		if(activityCacheOperateService.llen(key) >0) {
			activityCacheOperateService.delCacheByKey("task_updateActivity_toMysql");
			activityCacheOperateService.lock("task_updateActivity_toMysql",30);
			
			// The set drops duplicate keys, so an activity queued several times is written once,
			// from its current cached state.
			while (activityCacheOperateService.llen(key)>0) {
				String activityKey = activityCacheOperateService.rpop(key);
				keys.add(activityKey);
			}
		}
		
		for (String str : keys) {
	    	ActivityDefBean activity = (ActivityDefBean) activityCacheOperateService.getObject(str);
	    	if (activity != null) {
	    		try{
	    			activityDefService.updateMysql(activity.getEnt_id(), activity.getEvent_id(), activity.getNsta(), activity);
	    		}catch (Exception e) {
	    			e.printStackTrace();
				}
	    		
			}
		}
		
		
	}

	@Override
	public int checkJoinLimitActiviyToday(ActivityDefBean activityDefBean,String cid) throws Exception {
		
			// Returns -1 when a limited list is empty, 0 when neither limit applies, otherwise the
			// tokens available: the smaller length when both are limited, else the one limited
			// list's length, since the other count stays 0. E.g. daily 5 and customer 3 give 3.
			long sumJoinLimit = 0L;
			long userJoinLimit = 0L;
			
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
			String key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_SUM_KEY);
			
			long length = activityCacheOperateService.llen(key);
			 
			if (activityDefBean.getTotnum_day()==0L) {
			 
			}else {
				
				if (length == 0 || length < 1) {
					return -1;
				}
				
				sumJoinLimit = length;
			}
			
			if (activityDefBean.getCustlimit_day()==0L&&activityDefBean.getCustlimit()==0L) {
				 
			}else {
			 
				key=getCacheKey(activityDefBean,cid,date,ActivityCacheKey.JOINLIMIT_USER_SUM_KEY);
				length = activityCacheOperateService.llen(key);
				
				if (length == 0 || length < 1) return -1; //只检查是否还有机会
				
				userJoinLimit = length;
			}
			
			if (sumJoinLimit==0&&userJoinLimit==0) {
				return 0;
			}else {
				if (sumJoinLimit>0 && userJoinLimit>0) {
					return (int) Math.min(sumJoinLimit, userJoinLimit);
				} else {
					return (int) Math.abs(sumJoinLimit-userJoinLimit);
				}
			}
	
	}

	@Override
	public List<String> joinAssembleUser(long parentOrderId) throws Exception {
		// A read error is printed and an empty list returned, so callers never receive null.
		List<String> list = null;
		
		try{
			String key = getIncrJoinAssembleUserNumKey(parentOrderId);
			list = activityCacheOperateService.lrange(key,0,-1);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if (list==null) return new ArrayList<String>();
		return list;
	}
	
	@Override
	public String getIncrJoinAssembleUserNumKey(long parentOrderId) {
		
		return "Assemble_join_sum_"+parentOrderId;
	}

	@Override
	public boolean addJoinAssembleUser(long parentOrderId, String cid,int num,int maxNum) throws Exception {
		String key = getIncrJoinAssembleUserNumKey(parentOrderId);
		
		// Rejects when adding num entries would exceed maxNum, e.g. 2 present, num 2 and maxNum 3
		// give 4 > 3 and nothing is pushed.
		if ((activityCacheOperateService.llen(key)+num) > maxNum) return false;
			
		String[] strings = new String[num];
		// The list holds one cid entry per joined unit, so a customer joining with num 2 appears
		// twice.
		Arrays.fill(strings, cid);
		
		activityCacheOperateService.lpush(key, strings);

		return true;
	}

	@Override
	public void delJoinAssembleUser(long parentOrderId) {
		String key = getIncrJoinAssembleUserNumKey(parentOrderId);
		
		// The list gets a one-hour expiry instead of being deleted, so joinAssembleUser can still
		// read it until it lapses.
		activityCacheOperateService.expire(key, 3600); 
	}

	@Override
	public void removeAssembleUser(long parentOrderId,String cid) throws Exception {
		String key = getIncrJoinAssembleUserNumKey(parentOrderId);
		// Removes a single occurrence of cid, one unit of a multi-unit join.
		activityCacheOperateService.lrem(key, 1, cid);
	}

	@Override
	public boolean checkFrequencyLock(String method,int in_minute,int in_max,int lock_minute, String keyword,long ent_id) {
		// A lock of 0 minutes or an empty keyword disables the check and reports no lock.
		if(lock_minute==0) return false;
		method = method==null?"":method;
		keyword = keyword==null?"": keyword;
		
		if (keyword.equals("")) return false;
		
		String key = "checkFrequencyLock_"+method+"_"+keyword+"_"+ent_id;
		
		// One counter per method, keyword and ent_id. The first increment opens an in_minute
		// window; reaching in_max stretches expiry to lock_minute, and higher counts report locked
		// until the key expires. E.g. in_max 5, in_minute 1, lock_minute 10: the fifth call in a
		// minute returns false but sets expiry to 600 s, and the sixth returns true.
		long value = activityCacheOperateService.incrByStr(key);
		
		if (value <= 0 ) return false;
		
		if (value==1) {
			activityCacheOperateService.expire(key, in_minute*60);
		}
		
		if(value>in_max) {
			return true;
		}else if(value==in_max) {
			activityCacheOperateService.expire(key, lock_minute*60);
			return false;
		}
		
		return false;
	}
	
}
