/*
 * Builds fixed sample JSON payloads shaped like a membership rule list, an order submission result
 * and an order completion result, so callers can return them without real data. Each builder
 * creates a new JSONObject on every call and draws fresh ids from UniqueID, so ids differ between
 * calls and between builders; everything else is fixed text, fixed numbers and image URLs.
 */
package com.calnotor.ocm.membership.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.UniqueID;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class SimulateDataUtils {

    /**
     * Returns member_list holding one level with one equity, one purchase rule and three awards.
     * The rule's period_type "0" is PeriodType.YEAR, and its sale_amount of 128.0 equals the
     * level's ori_price of 128.
     */
    public static JSONObject buildGetRuleData() {
        JSONObject data = new JSONObject();
        JSONArray memberListArray = new JSONArray();
        JSONObject memberJson = new JSONObject();
        memberJson.put("basecode", "SVIP00001");
        memberJson.put("base_name", "会员Plus");
        memberJson.put("code", "Level00001");
        memberJson.put("name", "会员Plus");
        memberJson.put("ori_price", 128);
        memberJson.put("simple_memo", "会籍等级简短说明");
        memberJson.put("background_pic", "https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=2101012465,460625232&fm=26&gp=0.jpg");
        memberJson.put("theme_colour", "#FFFF");
        memberJson.put("tag_pic", "https://ss2.bdstatic.com/70cFvnSh_Q1YnxGkpoWK1HF6hhy/it/u=3361904306,1747093048&fm=26&gp=0.jpg");
        JSONArray equityArray = new JSONArray();
        JSONObject equityJson = new JSONObject();
        equityJson.put("equity_code", UniqueID.getInstance().getId());
        equityJson.put("equity_name", "开卡礼");
        equityJson.put("equity_tag_pic", "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1599131798335&di=2d8069579f643dcb3e1a361ceb39f2c1&imgtype=0&src=http%3A%2F%2Fcdn.duitang.com%2Fuploads%2Fitem%2F201408%2F07%2F20140807113059_NdWhx.jpeg");
        equityJson.put("equity_simple_desc", "开卡送好礼");
        equityJson.put("equity_detail_desc", "开卡送价值128元消费券");
        equityArray.add(equityJson);
        memberJson.put("equity", equityArray);
        JSONArray ruleArray = new JSONArray();
        JSONObject ruleJson = new JSONObject();
        ruleJson.put("rule_no", UniqueID.getInstance().getId());
        ruleJson.put("sale_amount", 128.0);
        ruleJson.put("sale_point", 0);
        ruleJson.put("period_type", "0");
        ruleArray.add(ruleJson);
        memberJson.put("rules", ruleArray);
        // Each award carries award_type plus either award_days or award_amount, all as strings.
        // awardJson is pointed at a new object before each entry is filled, so the three entries
        // stay distinct.
        JSONArray awardArray = new JSONArray();
        JSONObject awardJson = new JSONObject();
        awardJson.put("award_type", "0");
        awardJson.put("award_days", "10");
        awardArray.add(awardJson);
        awardJson = new JSONObject();
        awardJson.put("award_type", "2");
        awardJson.put("award_amount", "100");
        awardArray.add(awardJson);
        awardJson = new JSONObject();
        awardJson.put("award_type", "3");
        awardJson.put("award_amount", "100");
        awardArray.add(awardJson);
        memberJson.put("award", awardArray);
        memberListArray.add(memberJson);
        data.put("member_list", memberListArray);


        return data;
    }


    public static JSONObject buildSubmitorderData() {
        JSONObject data = new JSONObject();
        data.put("order_no", UniqueID.getInstance().getId());
        return data;
    }

    /**
     * Uses the key orderno, not the order_no key of buildSubmitorderData, and draws a fresh id, so
     * the result is not tied to any submitted order.
     */
    public static JSONObject buildOrderdoneData() {
        JSONObject data = new JSONObject();
        data.put("orderno", UniqueID.getInstance().getId());
        data.put("basecode", "SVIP00001");
        data.put("base_name", "会员Plus");
        data.put("code", "Level00001");
        data.put("name", "会员Plus");
        LocalDateTime time = LocalDateTime.now();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // exp_date is today plus one calendar year, formatted as yyyy-MM-dd; plusYears moves a
        // leap day to the last valid day of that month.
        LocalDateTime expDateTime = time.plusYears(1);
        data.put("exp_date", expDateTime.format(df));
        return data;
    }
}
