/*
 * Serves the member centre. profile fetches a customer's membership levels through MSBuyService
 * and enriches each level with its base type details, its duration and dates, and its equity list,
 * returning the levels under member_list. The shared date formatter is the only state kept across
 * calls.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.intf.MembershipCenterService;
import com.calnotor.ocm.membership.service.MSBuyService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class MembershipCenterServiceImpl extends BasicComponent implements MembershipCenterService {
    @Autowired
    MSBuyService msBuyService;
    /**
     * SimpleDateFormat is not thread-safe, and this instance is a shared field, so it parses
     * only while synchronized on itself.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public ServiceResponse profile(ServiceSession session, JSONObject jsonparam) throws Exception {
        super.checkPara(session, jsonparam);
        String channel_id = getParamWithCheck(jsonparam, "channel_id", true, "");
        String cid = getParamWithCheck(jsonparam, "cid", true, "");
        // 1.获取会员等级列表
        JSONArray custMembershipList = msBuyService.getCustMembershipList(session, channel_id, cid);
        // Each entry is changed in place, so custMembershipList itself becomes the response data.
        for (int i = 0; i < custMembershipList.size(); i++) {
            JSONObject custMembership = custMembershipList.getJSONObject(i);
            String basecode = custMembership.getString("basecode");
            String code = custMembership.getString("code");
            // 2.根据头卡的basecode、以及code查询会籍基本信息
            JSONObject membershipType = msBuyService.getMembershipType(session, basecode, code);
            // Without base type info, the entry keeps only its own fields and gains no total_days,
            // eff_date or exp_date, though equities are still added below.
            if(membershipType != null){
                // 3.重置会籍等级标记图片
                membershipType = msBuyService.transformUrlPath(session, membershipType);
                // 4.设置每个等级标签总时长(天)以及起始日期以及结束日期
                String stadate = custMembership.getString("stadate");
                String maxdate = custMembership.getString("maxdate");
                // The day count runs from stadate to maxdate.
                long days;
                synchronized (sdf) {
                    days = DateUtils.getDaysBetween(sdf.parse(stadate), sdf.parse(maxdate));
                }
                // eff_date and exp_date repeat stadate and maxdate unchanged, so clients receive
                // the same yyyy-MM-dd text that was parsed.
                custMembership.put("total_days", days);
                custMembership.put("eff_date", stadate);
                custMembership.put("exp_date", maxdate);
                // 5.已节省金额
                custMembership.put("save_money", 0);
                // 6.设置等级基本信息
                custMembership.putAll(membershipType);
            }
            // 7.设置等级权益列表
            List<Map<String, Object>> equityList = msBuyService.getMembershipEquityByCode(session, basecode, code);
            // Skips an empty list and also a list whose only element is null, since that list
            // prints as [null].
            if(!equityList.isEmpty() && !equityList.toString().equalsIgnoreCase("[null]")) {
                for (Map equity : equityList) {
                    // 8.权益表中图片路径由外部传递，且外部传的只是个路径，重置
                    equity = msBuyService.transformUrlPath(session, equity);
                }
                custMembership.put("equity", equityList);
            }
        }
        JSONObject data = new JSONObject();
        data.put("member_list", custMembershipList);
        return ServiceResponse.buildSuccess(data);
    }

    /**
     * Reads channel_id, cid, basecode and code through the same inherited checks that profile uses
     * for its two parameters.
     */
    @Override
    public ServiceResponse getbills(ServiceSession session, JSONObject jsonparam) throws Exception {
        super.checkPara(session, jsonparam);
        String channel_id = super.getParamWithCheck(jsonparam, "channel_id", true, "");
        String cid = super.getParamWithCheck(jsonparam, "cid", true, "");
        String basecode = super.getParamWithCheck(jsonparam, "basecode", true, "");
        String code = super.getParamWithCheck(jsonparam, "code", true, "");
        return null;
    }

}
