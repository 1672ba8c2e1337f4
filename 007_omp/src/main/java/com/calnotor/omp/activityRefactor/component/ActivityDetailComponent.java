/*
 * Validates activity requests and either passes them to the activity services or builds and stores
 * activity records itself. Each result is wrapped by ServiceResponse.buildSuccess. Most entry
 * points first run activityArgsService.checkArgs. They then reject the request with code 10000
 * when a required key is null or an empty string, and only after that do they delegate.
 * doNewActivity writes new activities: it marks any earlier definition with the same ent_id and
 * billno, inserts a definition keyed by a fresh UniqueID event_id, then inserts market, channel,
 * customer and merchant rows that carry that event_id. Batch methods loop over JSON arrays and
 * call this class's single-item methods for each element, so the single-item checks apply to every
 * element.
 */
package com.calnotor.omp.activityRefactor.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.component.ActivityConstant;
import com.calnotor.omp.activity.entity.ActivityChannelBean;
import com.calnotor.omp.activity.entity.ActivityCustBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityMarketBean;
import com.calnotor.omp.activity.entity.ActivityMerchantBean;
import com.calnotor.omp.activity.entity.ActivityShowBean;
import com.calnotor.omp.activityRefactor.service.IActivityArgsService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityDetailService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Registered under this explicit bean name instead of the default name Spring would derive from
 * the class.
 */
@Component("calnotor.omp.activity")
public class ActivityDetailComponent extends BasicComponent {

    @Autowired
    IActivityDefService activityDefService;

    @Autowired
    IActivityDetailService activityDetailService;

    /**
     * Its checkArgs runs first in every method here that validates input, before any key-specific
     * check, so its failures take precedence over the "{0} is NULL" errors that follow.
     */
    @Autowired
    IActivityArgsService activityArgsService;

    /**
     * Used only by addcoupon, which flushes cached activity data before coupons are added.
     */
    @Autowired
    IActivityJoinLimitService activityJoinLimitService;

    /**取消活动*/
    public ServiceResponse cancel(ServiceSession session,JSONObject jsonparam) throws Exception{
        // Only event_id is checked here; the cancellation itself and the data returned both come
        // from activityDetailService.doCancel.
        activityArgsService.checkArgs(session,jsonparam);
        // StringUtils.isEmpty(Object) is Spring's overload and is true only for null or "". A
        // value of 0, a blank string such as " " or an empty JSON array therefore passes every
        // check of this form in the file.
        if(StringUtils.isEmpty(jsonparam.get("event_id"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_id"});
        }
        return ServiceResponse.buildSuccess(activityDetailService.doCancel(session,jsonparam));
    }

    /**延期活动*/
    public ServiceResponse delay(ServiceSession session,JSONObject jsonparam) throws Exception{
        // Requires event_id plus both new boundary dates. Their format is not checked here;
        // doDelay receives them as sent.
        activityArgsService.checkArgs(session,jsonparam);
        if(StringUtils.isEmpty(jsonparam.get("event_id"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_id"});
        }
        if(StringUtils.isEmpty(jsonparam.get("event_eff_date"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_eff_date"});
        }
        if(StringUtils.isEmpty(jsonparam.get("event_exp_date"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_exp_date"});
        }
        return ServiceResponse.buildSuccess(activityDetailService.doDelay(session,jsonparam));
    }

    /**增加新活动*/
    public ServiceResponse newactivity(ServiceSession session,JSONObject jsonparam) throws Exception{
        // The key checks run in a fixed order and stop at the first missing key. A request missing
        // both billno and moduleid reports only billno.
        activityArgsService.checkArgs(session, jsonparam);
        if(StringUtils.isEmpty(jsonparam.get("event_eff_date"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_eff_date"});
        }
        if(StringUtils.isEmpty(jsonparam.get("event_exp_date"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_exp_date"});
        }
        if(StringUtils.isEmpty(jsonparam.get("billno"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"billno"});
        }
        if(StringUtils.isEmpty(jsonparam.get("moduleid"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"moduleid"});
        }
        if(StringUtils.isEmpty(jsonparam.get("event_type_code"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_type_code"});
        }
        if(StringUtils.isEmpty(jsonparam.get("event_type_name"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_type_name"});
        }
        if(StringUtils.isEmpty(jsonparam.get("coupon_type_code"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"coupon_type_code"});
        }
        if(StringUtils.isEmpty(jsonparam.get("coupon_type_name"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"coupon_type_name"});
        }
        if(StringUtils.isEmpty(jsonparam.get("facevalue"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"facevalue"});
        }
        // Event type codes 6, 7 and 8 skip the coupon, promotion, validity and group checks.
        // doNewActivity uses the same three codes to choose its branch, so both lists must change
        // together. getString cannot return null here because event_type_code was required just
        // above.
        if(!jsonparam.getString("event_type_code").equals("6") && !jsonparam.getString("event_type_code").equals("7") && !jsonparam.getString("event_type_code").equals("8")){
            if(StringUtils.isEmpty(jsonparam.get("coupon_name"))){
                throw new ServiceException("10000","{0} is NULL ",new Object[]{"coupon_name"});
            }
            if(StringUtils.isEmpty(jsonparam.get("promotion_type_code"))){
                throw new ServiceException("10000","{0} is NULL ",new Object[]{"promotion_type_code"});
            }
            if(StringUtils.isEmpty(jsonparam.get("promotion_type_name"))){
                throw new ServiceException("10000","{0} is NULL ",new Object[]{"promotion_type_name"});
            }
            if(StringUtils.isEmpty(jsonparam.get("validity_mode"))){
                throw new ServiceException("10000","{0} is NULL ",new Object[]{"validity_mode"});
            }
            if(StringUtils.isEmpty(jsonparam.get("group_id"))){
                throw new ServiceException("10000","{0} is NULL ",new Object[]{"group_id"});
            }
        }
        // Reached only after every check passes. doNewActivity itself re-checks only
        // validity_sdate, validity_edate and validity_days, and only for validity modes 1 and 2.
        return doNewActivity(session,jsonparam);
    }

    /**创建或修改活动前台显示*/
    public ServiceResponse show(ServiceSession session,JSONObject jsonparam) throws Exception{
        // UpdateIssueChannel builds this request itself and passes its chList array as channel.
        // Because isEmpty is false for any array, an empty chList still gets past the channel
        // check.
        activityArgsService.checkArgs(session, jsonparam);
        if(StringUtils.isEmpty(jsonparam.get("event_id"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_id"});
        }
        if(StringUtils.isEmpty(jsonparam.get("channel"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"channel_id"});
        }
        return ServiceResponse.buildSuccess(activityDetailService.doShow(session,jsonparam));
    }

    /**活动预览*/
    public ServiceResponse preview(ServiceSession session,JSONObject jsonparam) throws Exception{
        // Same two checks as show, after which doPreview builds the returned data.
        activityArgsService.checkArgs(session, jsonparam);
        if(StringUtils.isEmpty(jsonparam.get("event_id"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_id"});
        }
        if(StringUtils.isEmpty(jsonparam.get("channel"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"channel_id"});
        }
        return ServiceResponse.buildSuccess(activityDetailService.doPreview(session,jsonparam));
    }

    /**类别配置保存*/
    public ServiceResponse categorysave(ServiceSession session,JSONObject jsonparam) throws Exception{
        // Only checkArgs runs before the whole request object is handed to doCategorySave.
        activityArgsService.checkArgs(session, jsonparam);
        return ServiceResponse.buildSuccess(activityDetailService.doCategorySave(session,jsonparam));
    }

    /**类别配置删除*/
    public ServiceResponse categorydel(ServiceSession session,JSONObject jsonparam) throws Exception{
        return null;
    }

    /**页面配置保存*/
    public ServiceResponse displaypositionsave(ServiceSession session,JSONObject jsonparam) throws Exception{
        // Like categorysave, there are no key checks beyond checkArgs before delegation.
        activityArgsService.checkArgs(session, jsonparam);
        return ServiceResponse.buildSuccess(activityDetailService.doDisplayPositionSave(session,jsonparam));
    }

    /**页面配置删除*/
    public ServiceResponse displaypositiondel(ServiceSession session,JSONObject jsonparam) throws Exception{
        return null;
    }

    /*创建新活动*/
    public ServiceResponse doNewActivity(ServiceSession session,JSONObject jsonparam) throws Exception{
        // SimpleDateFormat keeps mutable parse state, so each call builds its own pair instead of
        // sharing instances on this bean. sdf reads plain dates; sdfl parses the combined date and
        // time built further down.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        FMybatisTemplate storage = null;
        // The storage handle taken here, and again if an earlier definition exists, is the one all
        // later inserts in this method go through.
        storage = (FMybatisTemplate)getStorageOperations();

        ActivityDefBean activitydef = new ActivityDefBean();

        // Looks up an existing definition for this enterprise and billno. A resubmitted billno
        // therefore does not update the old record in place: the old record is marked below and a
        // second record with a new event_id is inserted.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(jsonparam.getString("billno"));
        Query query = new Query(criteria);
        activitydef = storage.selectOne(query,ActivityDefBean.class);
        // On a bean, !isEmpty is only a null test, so this block runs only when selectOne found a
        // record.
        if(!StringUtils.isEmpty(activitydef)){
            storage = (FMybatisTemplate)getStorageOperations();
            // Matches by ph_key, which this method sets equal to the event_id. tmdd holds epoch
            // seconds: milliseconds divided by 1000 with integer truncation.
            criteria = Criteria.where("ph_key").is(activitydef.getPh_key());
            query = new Query(criteria);
            Update upt = new Update();
            upt.set("nsta",2022);
            upt.set("tmdd",new Date().getTime()/1000);
            upt.set("lastmodby",session.getUser_code());
            upt.set("lastmodby_name",session.getUser_name());
            storage.update(query,upt,ActivityDefBean.class);
        }

        // A fresh bean replaces the looked-up one, so nothing from the earlier definition is
        // copied into the new record.
        activitydef = new ActivityDefBean();
        activitydef.setBillno(jsonparam.getString("billno"));
        activitydef.setCash(jsonparam.getDouble("cash"));
        activitydef.setEnt_id(session.getEnt_id());
        // event_id is drawn once from UniqueID and kept in a local. It becomes the definition's
        // ph_key, the event_id of every child row and the id in the response.
        activitydef.setEvent_id(UniqueID.getUniqueID());
        long event_id = activitydef.getEvent_id();
        activitydef.setEvent_type_code(jsonparam.getString("event_type_code"));
        activitydef.setEvent_type_name(jsonparam.getString("event_type_name"));
        // sdf.parse needs a yyyy-MM-dd prefix and throws ParseException otherwise. Because the
        // format is lenient by default, an out-of-range day such as 31 in a 30-day month rolls
        // into the next month instead of failing.
        activitydef.setEvent_eff_date(sdf.parse(jsonparam.getString("event_eff_date")));
        activitydef.setEvent_exp_date(sdf.parse(jsonparam.getString("event_exp_date")));
        activitydef.setCoupon_type_code(jsonparam.getString("coupon_type_code"));
        activitydef.setCoupon_type_name(jsonparam.getString("coupon_type_name"));
        activitydef.setUsescope(getParamWithCheck(jsonparam,"usescope",false,""));
        activitydef.setFacevalue(jsonparam.getDouble("facevalue"));
        activitydef.setAssemble_num(getParamWithCheck(jsonparam,"assemble_num",false,0));
        activitydef.setAssemble_type(getParamWithCheck(jsonparam,"assemble_type",false,"1"));
        activitydef.setAssemble_countdown(getParamWithCheck(jsonparam,"assemble_countdown",false,0));
        // Same three codes as the check in newactivity. This branch handles every other code; the
        // else branch handles 6, 7 and 8.
        if(!activitydef.getEvent_type_code().equals("6") && !activitydef.getEvent_type_code().equals("7") && !activitydef.getEvent_type_code().equals("8")){
            activitydef.setGroup_id(jsonparam.getString("group_id"));
            // getGroup_id() is non-null only because newactivity required group_id. Example:
            // group_id "05" with facevalue 0 stores 0.01, while facevalue 5 keeps the 5 set
            // earlier.
            if(activitydef.getGroup_id().equals("05") && jsonparam.getDouble("facevalue") < 0.01){
                activitydef.setFacevalue(0.01);
            }
            activitydef.setPromotion_type_code(jsonparam.getString("promotion_type_code"));
            activitydef.setPromotion_type_name(jsonparam.getString("promotion_type_name"));
            activitydef.setValidity_mode(jsonparam.getString("validity_mode"));
            activitydef.setCoupon_name(jsonparam.getString("coupon_name"));
            // Mode 1 stores a fixed start and end date and mode 2 stores a number of days. Any
            // other non-empty mode stores neither and raises no error.
            if(!StringUtils.isEmpty(activitydef.getValidity_mode())){
                if(activitydef.getValidity_mode().equals("1")){
                    if(StringUtils.isEmpty(jsonparam.get("validity_sdate"))){
                        throw new ServiceException("10000","{0} is NULL ",new Object[]{"validity_sdate"});
                    }
                    if(StringUtils.isEmpty(jsonparam.get("validity_edate"))){
                        throw new ServiceException("10000","{0} is NULL ",new Object[]{"validity_edate"});
                    }
                    // These two dates are converted by fastjson's getDate, not by sdf, so they do
                    // not have to follow the yyyy-MM-dd pattern used for the event dates.
                    activitydef.setValidity_sdate(jsonparam.getDate("validity_sdate"));
                    activitydef.setValidity_edate(jsonparam.getDate("validity_edate"));
                } else if(activitydef.getValidity_mode().equals("2")){
                    if(StringUtils.isEmpty(jsonparam.get("validity_days"))){
                        throw new ServiceException("10000","{0} is NULL ",new Object[]{"validity_days"});
                    }
                    activitydef.setValidity_days(jsonparam.getLong("validity_days"));
                }
            }

        } else {
            // For codes 6, 7 and 8 the promotion type is fixed to code "01", named 面值, instead of
            // coming from the request. Points values arrive as strings and go through
            // Double.valueOf, so non-numeric text throws NumberFormatException.
            activitydef.setExchage_mode(getParamWithCheck(jsonparam,"exchage_mode",true,""));
            activitydef.setGift_points(Double.valueOf(getParamWithCheck(jsonparam,"gift_points",true,"0")));
            activitydef.setMail_points(Double.valueOf(getParamWithCheck(jsonparam,"mail_points",false,"0")));
            activitydef.setPromotion_type_code("01");
            activitydef.setPromotion_type_name("面值");
        }
        // The defaults 00:00 and 23:59 make the activity cover whole days when no times are sent.
        // Both strings are later joined to the dates to build the full datetimes.
        activitydef.setEvent_eff_time(getParamWithCheck(jsonparam,"event_eff_time",false,"00:00"));
        activitydef.setEvent_exp_time(getParamWithCheck(jsonparam,"event_exp_time",false,"23:59"));
        activitydef.setGrabbednum(0L);
        activitydef.setLastmodby(session.getUser_code());
        activitydef.setLastmodby_name(session.getUser_name());
        activitydef.setModuleid(jsonparam.getString("moduleid"));
        // For definitions, ph_key equals event_id. This is what lets the earlier-definition update
        // above find a record by ph_key.
        activitydef.setPh_key(event_id);
        activitydef.setPh_timestamp(new Date());
        activitydef.setPoints(jsonparam.getDouble("points"));
        activitydef.setRationmode(getParamWithCheck(jsonparam,"rationmode",false,"0"));
        // Long.valueOf throws NumberFormatException on non-numeric text, so totnum, totnum_day and
        // the customer limits below must be whole numbers.
        activitydef.setTotnum(Long.valueOf(getParamWithCheck(jsonparam,"totnum",false,"0")));
        activitydef.setTotnum_day(Long.valueOf(getParamWithCheck(jsonparam,"totnum_day",false,"0")));
        // The daily total is capped at the overall total only when both are positive. Example:
        // totnum 100 and totnum_day 150 give totnum_day 100; totnum 0 with totnum_day 150 leaves
        // 150 unchanged.
        if(activitydef.getTotnum_day()>0 && activitydef.getTotnum()>0 && activitydef.getTotnum_day()> activitydef.getTotnum()){
            activitydef.setTotnum_day(activitydef.getTotnum());
        }
        // The remaining counts start equal to the totals as they stand after the cap, and
        // grabbednum was set to 0 above.
        activitydef.setRestnum(activitydef.getTotnum());
        activitydef.setRestnum_day(activitydef.getTotnum_day());
        activitydef.setCustlimit(Long.valueOf(getParamWithCheck(jsonparam,"custlimit",false,"0")));
        activitydef.setCustlimit_day(Long.valueOf(getParamWithCheck(jsonparam,"custlimit_day",false,"0")));
        activitydef.setMonday(getParamWithCheck(jsonparam,"monday",false,"Y"));
        activitydef.setTuesday(getParamWithCheck(jsonparam,"tuesday",false,"Y"));
        activitydef.setWednesday(getParamWithCheck(jsonparam,"wednesday",false,"Y"));
        activitydef.setThursday(getParamWithCheck(jsonparam,"thursday",false,"Y"));
        activitydef.setFriday(getParamWithCheck(jsonparam,"friday",false,"Y"));
        activitydef.setSaturday(getParamWithCheck(jsonparam,"saturday",false,"Y"));
        activitydef.setSunday(getParamWithCheck(jsonparam,"sunday",false,"Y"));
        activitydef.setSimple_usage_desc(jsonparam.getString("simple_usage_desc"));
        activitydef.setSimple_usage_rule(jsonparam.getString("simple_usage_rule"));
        activitydef.setSimple_usage_tag(getParamWithCheck(jsonparam,"simple_usage_tag",false,""));
        activitydef.setStatus(jsonparam.getString("status"));
        activitydef.setTcrd(new Date().getTime()/1000);
        activitydef.setNsta(2021L);
        activitydef.setTmdd(new Date().getTime()/1000);
        activitydef.setTpid(jsonparam.getString("tpid"));
        activitydef.setMerchant(getParamWithCheck(jsonparam,"merchant_code",false,""));
        activitydef.setBelongsmode(getParamWithCheck(jsonparam,"belongsmode",false,""));
        activitydef.setBelongsto(getParamWithCheck(jsonparam,"belongsto",false,""));
        activitydef.setBelongstoname(getParamWithCheck(jsonparam,"belongsname",false,""));
        activitydef.setZxrate(Double.valueOf(getParamWithCheck(jsonparam,"zxrate",false,"0")));
        activitydef.setPoints_group_id(getParamWithCheck(jsonparam,"points_group_id",false,"01"));
        activitydef.setPoints_type_id(getParamWithCheck(jsonparam,"points_type_id",false,"1"));
        activitydef.setMktid(getParamWithCheck(jsonparam,"mktid",false,"0"));
        activitydef.setMktid_name(getParamWithCheck(jsonparam,"mktid_name",false,""));
        activitydef.setCorp(getParamWithCheck(jsonparam,"corp",false,"0"));
        // termdate starts out as the parsed effective date.
        activitydef.setTermdate(activitydef.getEvent_eff_date());
        // Builds text in the form "yyyy-MM-dd HH:mm:ss". Example: effective time "08:30" becomes
        // "… 08:30:00". The expiry side appends ":59", so the default 23:59 ends at 23:59:59. A
        // time not in HH:mm form makes sdfl.parse throw ParseException.
        activitydef.setEvent_eff_datetime(sdfl.parse(sdf.format(activitydef.getEvent_eff_date())+" "+activitydef.getEvent_eff_time()+":00"));
        activitydef.setEvent_exp_datetime(sdfl.parse(sdf.format(activitydef.getEvent_exp_date())+" "+activitydef.getEvent_exp_time()+":59"));
        // A missing or "" receivenum stores 0; any other value goes through getLong.
        if(StringUtils.isEmpty(jsonparam.get("receivenum"))){
            activitydef.setReceivenum(0L);
        } else {
            activitydef.setReceivenum(jsonparam.getLong("receivenum"));
        }

        String week_desc = "";
        // week_rang lists the seven day flags starting with Sunday. With only Monday and Friday
        // set to Y it reads "N,Y,N,N,N,Y,N"; with all defaults it reads "Y,Y,Y,Y,Y,Y,Y".
        String week_rang = activitydef.getSunday() + "," + activitydef.getMonday() + "," + activitydef.getTuesday() + "," + activitydef.getWednesday() + ","+ activitydef.getThursday() + "," + activitydef.getFriday() + "," + activitydef.getSaturday();
        activitydef.setWeek_rang(week_rang);
        activitydef.setChange_mode(getParamWithCheck(jsonparam,"change_mode",false,""));
        // change_edate and change_day are set only when present; otherwise the bean keeps whatever
        // it held on construction.
        if(!StringUtils.isEmpty(jsonparam.getDate("change_edate"))){
            activitydef.setChange_edate(jsonparam.getDate("change_edate"));
        }

        if(!StringUtils.isEmpty(jsonparam.getInteger("change_day"))){
            activitydef.setChange_day(jsonparam.getInteger("change_day"));
        }
        activitydef.setGift_cate(jsonparam.getString("gift_cate"));
        activitydef.setCate_name(jsonparam.getString("cate_name"));
        // Flag i, counted from Sunday, selects WEEKNAME[i], so WEEKNAME must follow the same
        // Sunday-first order. Only "Y" or "y" counts. "N,Y,N,N,N,Y,N" gives WEEKNAME[1] + "," +
        // WEEKNAME[5]; all "N" leaves week_desc as "".
        String[] week = week_rang.split(",");
        for(int i=0;i<week.length;i++){
            if(week[i].equalsIgnoreCase("Y")){
                if(StringUtils.isEmpty(week_desc)){
                    week_desc = ActivityConstant.WEEKNAME[i];
                } else {
                    week_desc = week_desc + "," + ActivityConstant.WEEKNAME[i];
                }
            }
        }
        activitydef.setWeek_desc(week_desc);
        // The definition is stored before its child rows, and every child row below copies its
        // event_id.
        storage.insert(activitydef);

        ActivityMarketBean activitymarket = null;

        // Each market element becomes one row linked to the new event_id and given its own
        // UniqueID ph_key. A missing or "" market key writes no market rows.
        if(!StringUtils.isEmpty(jsonparam.get("market"))){
            JSONArray markets = jsonparam.getJSONArray("market");
            for(int i=0;i<markets.size();i++){
                activitymarket = new ActivityMarketBean();
                JSONObject market = markets.getJSONObject(i);
                activitymarket.setCorpid(market.getString("corpid"));
                activitymarket.setEnt_id(session.getEnt_id());
                activitymarket.setEvent_id(activitydef.getEvent_id());
                activitymarket.setCity(market.getString("city"));
                activitymarket.setCity_name(market.getString("city_name"));
                activitymarket.setMarket(market.getString("market"));
                activitymarket.setMarket_name(market.getString("market_name"));
                activitymarket.setLastmodby(session.getUser_code());
                activitymarket.setLastmodby_name(session.getUser_name());
                activitymarket.setPh_key(UniqueID.getUniqueID());
                activitymarket.setPh_timestamp(new Date());
                activitymarket.setTcrd(new Date().getTime()/1000);
                activitymarket.setNsta(2021L);
                activitymarket.setTmdd(new Date().getTime()/1000);
                storage.insert(activitymarket);
            }
        }

        ActivityChannelBean activitychannel = null;
        // Channel rows follow the same pattern. UpdateIssueChannel later looks for a channel_id of
        // "%" among rows like these.
        if(!StringUtils.isEmpty(jsonparam.get("channel"))){
            JSONArray channels = jsonparam.getJSONArray("channel");
            for (int i=0;i<channels.size();i++){
                activitychannel = new ActivityChannelBean();
                JSONObject channel = channels.getJSONObject(i);
                activitychannel.setChannel_id(channel.getString("channel_id"));
                activitychannel.setEnt_id(session.getEnt_id());
                activitychannel.setEvent_id(activitydef.getEvent_id());
                activitychannel.setLastmodby(session.getUser_code());
                activitychannel.setLastmodby_name(session.getUser_name());
                activitychannel.setPh_key(UniqueID.getUniqueID());
                activitychannel.setPh_timestamp(new Date());
                activitychannel.setTcrd(new Date().getTime()/1000);
                activitychannel.setNsta(2021L);
                activitychannel.setTmdd(new Date().getTime()/1000);
                storage.insert(activitychannel);
            }
        }

        ActivityCustBean activitycust = null;
        // A missing or "" cid, type or label is stored as the wildcard "%". With no cust array,
        // one row with all three set to "%" is written, so every new definition has at least one
        // customer row.
        if(!StringUtils.isEmpty(jsonparam.get("cust"))){
            JSONArray custs = jsonparam.getJSONArray("cust");
            for(int i=0;i<custs.size();i++){
                activitycust = new ActivityCustBean();
                JSONObject cust = custs.getJSONObject(i);
                if(StringUtils.isEmpty(cust.get("cid"))){
                    activitycust.setCid("%");
                } else {
                    activitycust.setCid(cust.getString("cid"));
                }
                if(StringUtils.isEmpty(cust.get("type"))){
                    activitycust.setType("%");
                } else {
                    activitycust.setType(cust.getString("type"));
                }
                if(StringUtils.isEmpty(cust.get("label"))){
                    activitycust.setLabel("%");
                } else {
                    activitycust.setLabel(cust.getString("label"));
                }
                activitycust.setEnt_id(session.getEnt_id());
                activitycust.setEvent_id(activitydef.getEvent_id());
                activitycust.setLastmodby(session.getUser_code());
                activitycust.setLastmodby_name(session.getUser_name());
                activitycust.setPh_key(UniqueID.getUniqueID());
                activitycust.setPh_timestamp(new Date());
                activitycust.setTcrd(new Date().getTime()/1000);
                activitycust.setNsta(2021L);
                activitycust.setTmdd(new Date().getTime()/1000);
                storage.insert(activitycust);
            }
        } else {
            activitycust = new ActivityCustBean();
            activitycust.setCid("%");
            activitycust.setType("%");
            activitycust.setLabel("%");
            activitycust.setEnt_id(session.getEnt_id());
            activitycust.setEvent_id(activitydef.getEvent_id());
            activitycust.setLastmodby(session.getUser_code());
            activitycust.setLastmodby_name(session.getUser_name());
            activitycust.setPh_key(UniqueID.getUniqueID());
            activitycust.setPh_timestamp(new Date());
            activitycust.setTcrd(new Date().getTime()/1000);
            activitycust.setNsta(2021L);
            activitycust.setTmdd(new Date().getTime()/1000);
            storage.insert(activitycust);
        }

        ActivityMerchantBean activitymerchant = null;

        // These rows come from the merchant array. The definition's own merchant field above was
        // read from the separate top-level merchant_code key.
        if(!StringUtils.isEmpty(jsonparam.get("merchant"))){
            JSONArray merchants = jsonparam.getJSONArray("merchant");
            for(int i=0;i<merchants.size();i++){
                activitymerchant = new ActivityMerchantBean();
                JSONObject merchant = merchants.getJSONObject(i);
                activitymerchant.setMerchant_code(merchant.getString("merchant_code"));
                activitymerchant.setMerchant_name(merchant.getString("merchant_name"));
                activitymerchant.setEnt_id(session.getEnt_id());
                activitymerchant.setEvent_id(activitydef.getEvent_id());
                activitymerchant.setLastmodby(session.getUser_code());
                activitymerchant.setLastmodby_name(session.getUser_name());
                activitymerchant.setPh_key(UniqueID.getUniqueID());
                activitymerchant.setPh_timestamp(new Date());
                activitymerchant.setTcrd(new Date().getTime()/1000);
                activitymerchant.setNsta(2021L);
                activitymerchant.setTmdd(new Date().getTime()/1000);
                storage.insert(activitymerchant);
            }
        }

        // retcode "0" and the long event_id go back to the caller. NewExchangeActivity reads
        // event_id from this object.
        JSONObject result = new JSONObject();
        result.put("retcode","0");
        result.put("event_id",event_id);
        result.put("retmsg","活动新增成功");
        return ServiceResponse.buildSuccess(result);
    }

    public ServiceResponse dailyset(ServiceSession session,JSONObject jsonparam){
        return null;
    }

    /**
     * Each giftList element becomes its own activity through newactivity, so all of its checks
     * apply per gift. The first failing gift stops the loop, and the gifts before it have already
     * been stored.
     */
    public ServiceResponse NewExchangeActivity(ServiceSession session,JSONObject jsonparam) throws Exception{
        JSONArray giftList = jsonparam.getJSONArray("giftList");
        JSONArray eventIdList = new JSONArray();
        for(int i=0;i<giftList.size();i++){
            JSONObject gift = giftList.getJSONObject(i);
            JSONObject result = new JSONObject();
            // Rewrites billno on the gift object itself. Example: billno "B1" with rowno "3"
            // becomes "B1-3", so each gift row gets its own billno, and resending the same row
            // reaches doNewActivity's earlier-definition lookup.
            gift.put("billno",gift.getString("billno")+"-"+gift.getString("rowno"));
            // The cast depends on doNewActivity returning a JSONObject as its response data.
            JSONObject event_id = (JSONObject) newactivity(session,gift).getData();
            result.put("event_id",event_id.get("event_id"));
            // The gift_id reported for each gift is that gift's coupon_type_code.
            result.put("gift_id",gift.get("coupon_type_code"));
            eventIdList.add(result);
        }
        JSONObject result = new JSONObject();
        result.put("result",eventIdList);
        return ServiceResponse.buildSuccess(result);
    }

    /**
     * REQUIRED joins a caller's transaction or starts a new one. For each gift, the gift's
     * wildcard channel row is replaced by one row per chList entry, and the display record is then
     * rewritten through show. chList and displaypos are shared by all gifts.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse UpdateIssueChannel(ServiceSession session, JSONObject jsonparam) throws Exception{
        JSONArray chList = jsonparam.getJSONArray("chList");

        JSONArray giftList = jsonparam.getJSONArray("giftList");

        JSONArray displaypos = jsonparam.getJSONArray("displaypos");

        FMybatisTemplate storage = null;
        try {
            storage = (FMybatisTemplate) getStorageOperations();
            ActivityChannelBean activitychannel = new ActivityChannelBean();
            for(int i=0;i<giftList.size();i++){
                JSONObject gift = giftList.getJSONObject(i);
                // The event_id of each gift is used to find and delete its wildcard "%"
                // channel row. Its creation time is then reused for that gift's new channel rows.
                Criteria criteria = Criteria.where("event_id").is(gift.getString("event_id")).and("channel_id").is("%").and("ent_id").is(session.getEnt_id());
                Query query = new Query(criteria);
                activitychannel = storage.selectOne(query,ActivityChannelBean.class);
                if(!StringUtils.isEmpty(activitychannel)){
                    storage.delete(query,ActivityChannelBean.class);
                }
                for(int j=0;j<chList.size();j++){
                    JSONObject chData = chList.getJSONObject(j);
                    ActivityChannelBean newActivitychannel = new ActivityChannelBean();
                    newActivitychannel.setChannel_id(chData.getString("channel_id"));
                    newActivitychannel.setEnt_id(session.getEnt_id());
                    newActivitychannel.setEvent_id(gift.getLong("event_id"));
                    newActivitychannel.setLastmodby(session.getUser_code());
                    newActivitychannel.setLastmodby_name(session.getUser_name());
                    newActivitychannel.setPh_key(UniqueID.getUniqueID());
                    newActivitychannel.setPh_timestamp(new Date());
                    // New rows keep the creation time of the deleted wildcard row. If there was no
                    // such row, they get the current epoch seconds.
                    if(!StringUtils.isEmpty(activitychannel)){
                        newActivitychannel.setTcrd(activitychannel.getTcrd());
                    } else {
                        newActivitychannel.setTcrd(new Date().getTime()/1000);
                    }
                    newActivitychannel.setNsta(2021L);
                    newActivitychannel.setTmdd(new Date().getTime()/1000);
                    storage.insert(newActivitychannel);
                }
                // Maps gift fields to show's keys: gbmemo to detail_usage_desc, picture1 to
                // event_pic_url, and picture2 to picture5 to gift_pic_url2 to gift_pic_url5.
                JSONObject showData = new JSONObject();
                showData.put("channel",chList);
                showData.put("event_id",gift.get("event_id"));
                showData.put("detail_usage_desc",gift.get("gbmemo"));
                showData.put("event_pic_url",gift.get("picture1"));
                showData.put("gift_pic_url2",gift.get("picture2"));
                showData.put("gift_pic_url3",gift.get("picture3"));
                showData.put("gift_pic_url4",gift.get("picture4"));
                showData.put("gift_pic_url5",gift.get("picture5"));
                showData.put("gift_id",gift.get("gift_id"));
                showData.put("displaypos",displaypos);
                // show's response is discarded. Its exceptions, including checkArgs failures on
                // this built request, propagate and end the loop.
                show(session,showData);
            }
        } finally {
            // The storage handle is released in finally, whether the loop completes or throws.
            if (storage != null) {
                storage.destroy();
            }
        }
        JSONObject result = new JSONObject();
        result.put("retcode","0");
        result.put("retmsg","活动发布成功");
        return ServiceResponse.buildSuccess(result);
    }

    public ServiceResponse cancelActivity(ServiceSession session,JSONObject jsonparam) throws Exception{

        // Each element of this array is a JSON object passed whole to cancel, so each one must
        // contain its own event_id key, as in [{"event_id": …}].
        JSONArray eventList = jsonparam.getJSONArray("event_id");

        ServiceResponse response = null;
        for(int i=0;i< eventList.size();i++){
            JSONObject event = eventList.getJSONObject(i);
            response = cancel(session,event);
        }
        JSONObject result = new JSONObject();
        // Only the data of the last element's cancel response is returned; earlier results are
        // discarded, and the empty JSONObject created just above is replaced.
        result = (JSONObject) response.getData();
        return  ServiceResponse.buildSuccess(result);
    }

    /**
     * param is raw JSON text, parsed here. Every show record with this gift_id in the session's
     * enterprise gets the pictures and memo, using the same key mapping as UpdateIssueChannel.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse maintainActivityGift(ServiceSession session,String param) throws Exception{
        JSONObject jsonparam = JSONObject.parseObject(param);
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate)getStorageOperations();
        int i = 0;
        try {

            Criteria criteria = Criteria.where("gift_id").is(jsonparam.get("gift_id")).and("ent_id").is(session.getEnt_id());
            Query query = new Query(criteria);
            Update upt = new Update();
            upt.set("event_pic_url",jsonparam.get("picture1"));
            upt.set("gift_pic_url2",jsonparam.get("picture2"));
            upt.set("gift_pic_url3",jsonparam.get("picture3"));
            upt.set("gift_pic_url4",jsonparam.get("picture4"));
            upt.set("gift_pic_url5",jsonparam.get("picture5"));
            upt.set("detail_usage_desc",jsonparam.get("gbmemo"));
            // The update count becomes the response data. It is 0 when no show record matched.
            i = storage.update(query, upt, ActivityShowBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return ServiceResponse.buildSuccess(i);
    }

    public ServiceResponse getAuditGiftCount(ServiceSession session,String param) throws Exception{
        // param is raw JSON text. Its gbid value is passed to the mapped statement under the name
        // coupon_type_code.
        JSONObject jsonparam = JSONObject.parseObject(param);

        long count = 0;
        Map<String, Object> map = new HashMapCase();
        map.put("coupon_type_code", jsonparam.get("gbid"));
        map.put("ent_id", session.getEnt_id());
        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        // Runs the MyBatis statement select_Audit_Gift through the underlying SqlSessionTemplate.
        // Its single result is cast to Long and returned as the count.
        count = (Long)db.selectOne("select_Audit_Gift", map);
        return ServiceResponse.buildSuccess(count);
    }

    /**
     * REQUIRED joins or starts a transaction. All five keys must be present before the join-limit
     * cache is flushed, and the flush happens before doAddcoupon, so it has already run even if
     * doAddcoupon then throws.
     */
    @Transactional(propagation= Propagation.REQUIRED)
    public ServiceResponse addcoupon(ServiceSession session,JSONObject jsonparam) throws Exception{
        activityArgsService.checkArgs(session, jsonparam);
        if(StringUtils.isEmpty(jsonparam.get("event_id"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"event_id"});
        }
        if(StringUtils.isEmpty(jsonparam.get("totnum"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"totnum"});
        }
        if(StringUtils.isEmpty(jsonparam.get("custlimit"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"custlimit"});
        }
        if(StringUtils.isEmpty(jsonparam.get("totnum_day"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"totnum_day"});
        }
        if(StringUtils.isEmpty(jsonparam.get("custlimit_day"))){
            throw new ServiceException("10000","{0} is NULL ",new Object[]{"custlimit_day"});
        }
        activityJoinLimitService.flushCacheActivity(false);
        return ServiceResponse.buildSuccess(activityDetailService.doAddcoupon(session,jsonparam));
    }
}
