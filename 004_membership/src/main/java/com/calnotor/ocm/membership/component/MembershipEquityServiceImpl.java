/*
 * Manages membership equity records for the session's enterprise through FMybatisTemplate storage,
 * built with Spring Data Query, Criteria and Update objects. search filters by enterprise,
 * optional status and an optional keyword, sorts newest first and returns one page along with the
 * total count. save inserts a new enabled record with a generated ph_key and an allocated bill
 * number when no ph_key is given; otherwise it overwrites the descriptive fields of the matching
 * record. updateStatus changes only the status flag, and get loads one record by ent_id and
 * ph_key.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.entity.MembershipEquityBean;
import com.calnotor.ocm.membership.intf.MembershipEquityService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class MembershipEquityServiceImpl extends BasicComponent implements MembershipEquityService {

    public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {

        // A missing key or status becomes an empty string, which turns that filter off below.
        String key = jsonparam.getString("key") == null?"":jsonparam.getString("key");
        String status = jsonparam.getString("status") == null?"":jsonparam.getString("status");

        // Paging defaults to page 1 with 10 rows per page.
        int pageno = jsonparam.getInteger("page_no") == null?1:jsonparam.getInteger("page_no");
        int pagesize = jsonparam.getInteger("page_size") == null?10:jsonparam.getInteger("page_size");

        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());

        if(!status.equals("")){
            criteria.and("status").is(status);
        }

        // If the key has text, a percent sign, more text, a percent sign and then no further
        // percent sign, only the part between the percent signs is kept. For example, "a%rice%"
        // becomes "rice", while a plain "rice" is left as it is.
        key = key.replaceAll(".+?%(.+)%[^%]*$", "$1");
        if(!key.equals("")){
            // The kept key, wrapped in percent signs, is compiled case-insensitively and applied
            // to equity_code, equity_name, equity_simple_desc and ph_key. The text condition is
            // then joined to the tenant and status criteria through andOperator.
            Pattern pattern = Pattern.compile("%"+key+"%", Pattern.CASE_INSENSITIVE);

            Criteria criteriaLike = Criteria.where("equity_code").regex(pattern);
            criteriaLike.orOperator(Criteria.where("equity_name").regex(pattern),
                    Criteria.where("equity_simple_desc").regex(pattern),
                    Criteria.where("ph_key").regex(pattern));
            criteria.andOperator(criteriaLike);
        }

        Query query = new Query(criteria);
        // Records with the newest ph_timestamp come first.
        query.with(new Sort(Sort.Direction.DESC,"ph_timestamp"));

        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        JSONObject jsonret = new JSONObject();

        //条件查询
        jsonret.put("total_results", storage.count(query,MembershipEquityBean.class));
        jsonret.put("page_no", pageno);
        jsonret.put("page_size",pagesize);

        // Page numbers start at 1: page 3 with size 10 skips 20 rows and returns the next 10.
        query.skip((pageno-1)*pagesize);
        query.limit(pagesize);
        List<MembershipEquityBean> list = storage.select(query,MembershipEquityBean.class);

        jsonret.put("membership_equity", list);

        return ServiceResponse.buildSuccess(jsonret);
    }

    public ServiceResponse save(ServiceSession session, String param) throws Exception {

        // The parameter must be a JSON array, and only its first object is read.
        JSONArray jsonarray = (JSONArray) JSON.parse(param);
        JSONObject jsonparam = jsonarray.getJSONObject(0);

        // A missing ph_key becomes 0, which selects the insert branch. Missing text fields become
        // empty strings and are written that way.
        long ph_key = jsonparam.getLong("ph_key") == null?0:jsonparam.getLong("ph_key");
        String equity_code = jsonparam.getString("equity_code")==null?"":jsonparam.getString("equity_code");
        String equity_simple_desc = jsonparam.getString("equity_simple_desc") == null?"":jsonparam.getString("equity_simple_desc");
        String equity_name = jsonparam.getString("equity_name")==null?"":jsonparam.getString("equity_name");
        String equity_detail_desc = jsonparam.getString("equity_detail_desc") == null?"":jsonparam.getString("equity_detail_desc");
        String equity_tag_pic = jsonparam.getString("equity_tag_pic") == null?"":jsonparam.getString("equity_tag_pic");
        String equity_remark = jsonparam.getString("equity_remark") == null?"":jsonparam.getString("equity_remark");

        JSONObject jsonret = new JSONObject();

        // New records start enabled with status Y, a ph_key from UniqueID and the current time as
        // ph_timestamp.
        if(ph_key == 0){
            MembershipEquityBean membershipEquityBean = new MembershipEquityBean();
            membershipEquityBean.setEnt_id((session.getEnt_id()));
            membershipEquityBean.setEquity_simple_desc(equity_simple_desc);
            membershipEquityBean.setEquity_name(equity_name);
            membershipEquityBean.setEquity_tag_pic(equity_tag_pic);
            membershipEquityBean.setEquity_detail_desc(equity_detail_desc);
            membershipEquityBean.setEquity_remark(equity_remark);
            membershipEquityBean.setEquity_tag_pic(equity_tag_pic);
            membershipEquityBean.setStatus("Y");
            ph_key = UniqueID.getUniqueID();
            membershipEquityBean.setPh_key(ph_key);

            //设置单据编号
            BillCommonServiceImpl billService = SpringBeanFactory.getBean("bill.common",BillCommonServiceImpl.class);
            // The equity code is a bill number drawn from the bill.common service for this
            // enterprise, under the equity type and a fixed code. It is also returned in the
            // response.
            String code = billService.doApplyBillNo(session.getEnt_id(),"equity","7009120",null,null);

            equity_code = code;
            membershipEquityBean.setEquity_code(code);
            membershipEquityBean.setPh_timestamp(new Date());

            FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
            storage.insert(membershipEquityBean);

            // Only the insert branch adds this status label to the response.
            jsonret.put("status","已开启");
        }else{
            // An update matches ent_id and ph_key together, so a ph_key belonging to another
            // enterprise matches no row and fails below.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ph_key").is(ph_key);
            Query query = new Query(criteria);

            FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();

            Update upt = new Update();
            upt.set("equity_simple_desc",equity_simple_desc);
            upt.set("equity_detail_desc",equity_detail_desc);
            upt.set("equity_name",equity_name);
            upt.set("equity_tag_pic",equity_tag_pic);
            upt.set("equity_remark",equity_remark);
            upt.set("equity_tag_pic",equity_tag_pic);
            // tmdd is set to the current time in whole seconds since the epoch; equity_code and
            // status keep their stored values.
            upt.set("tmdd",new Date().getTime()/1000);

            long rows = storage.update(query,upt,MembershipEquityBean.class);
            // Zero affected rows means there is no such record for this enterprise, and is
            // reported as a ServiceException with code 10000.
            if(rows<1)
                throw new ServiceException("10000","更新失败");
        }

        // The response is a one-element array. After an update, equity_code is whatever the
        // request sent, or empty.
        jsonret.put("ph_key", ph_key);
        jsonret.put("equity_code", equity_code);

        JSONArray jsonArray = new JSONArray();

        jsonArray.add(jsonret);

        return ServiceResponse.buildSuccess(jsonArray);
    }

    public ServiceResponse updateStatus(ServiceSession session, JSONObject jsonparam) throws Exception {

        // ph_key is required, because a missing value fails when it is unboxed to long. Status
        // defaults to Y.
        long ph_key = jsonparam.getLong("ph_key");
        String status = jsonparam.getString("status") == null?"Y":jsonparam.getString("status");

        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ph_key").is(ph_key);
        Query query = new Query(criteria);

        FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();

        Update upt = new Update();
        upt.set("status",status);
        // This uses the same seconds-based tmdd stamp and the same zero-rows failure as the update
        // branch of save.
        upt.set("tmdd",new Date().getTime()/1000);

        long rows = storage.update(query,upt,MembershipEquityBean.class);
        if(rows<1)
            throw new ServiceException("10000","更新失败");

        return ServiceResponse.buildSuccess("");
    }

    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

        long ph_key = jsonparam.getLong("ph_key");

        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ph_key").is(ph_key);
        Query query = new Query(criteria);

        FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
        // If no record matches, the bean is null and is returned as null under membership_equity.
        MembershipEquityBean bean = storage.selectOne(query,MembershipEquityBean.class);

        JSONObject respdata = new JSONObject();
        respdata.put("membership_equity", bean);

        return ServiceResponse.buildSuccess(respdata);
    }
}
