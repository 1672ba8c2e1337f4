/*
 * Sends WDK marketing requests through a Taobao SDK client built from system parameters, or fakes
 * the responses when the TESTMODE parameter is Y. call is the entry point. In test mode it logs
 * the request and returns a canned response from mockResData. Otherwise it builds a fresh client
 * with getClient, executes the request with the key from getSessionKey, and turns an unsuccessful
 * response or any thrown exception into a ServiceException with code 70001. The class holds no
 * state and re-reads the system parameters on every call, so a change to the URL, key, secret,
 * session key or test mode applies to the next call.
 */
package com.calnotor.omp.eventbus.publish.wdk;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.request.AlibabaWdkMarketingCouponAdditemRequest;
import com.taobao.api.request.AlibabaWdkMarketingCouponCreateactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingFullrangeAddexchangeitemRequest;
import com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingItembuygiftAdditemRequest;
import com.taobao.api.request.AlibabaWdkMarketingItembuygiftCreateactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountAdditemRequest;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountCreateactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolAdditemRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolStairAdditemRequest;
import com.taobao.api.response.AlibabaWdkMarketingCouponAdditemResponse;
import com.taobao.api.response.AlibabaWdkMarketingCouponCreateactivityResponse;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeAddexchangeitemResponse;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeCreateactivityResponse;
import com.taobao.api.response.AlibabaWdkMarketingItembuygiftAdditemResponse;
import com.taobao.api.response.AlibabaWdkMarketingItembuygiftCreateactivityResponse;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountAdditemResponse;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountCreateactivityResponse;
import com.taobao.api.response.AlibabaWdkMarketingItempoolActivityCreateResponse;
import com.taobao.api.response.AlibabaWdkMarketingItempoolAdditemResponse;
import com.taobao.api.response.AlibabaWdkMarketingItempoolStairAdditemResponse;

/**
 * @deprecated
 */
@Deprecated
public class WdkCall {
    /**
     * 使用系统参数中的网关地址、App Key 和 App Secret 创建淘宝客户端
     */
    public static TaobaoClient getClient() {
        // A new client is built on every call and nothing is cached, so the gateway URL, key and
        // secret are read fresh from the system parameters each time, each with argument 0L.
        TaobaoClient client = new DefaultTaobaoClient(
                SysParaWdk.WDK_PARA.URL.getVal(0L),
                SysParaWdk.WDK_PARA.APPKEY.getVal(0L),
                SysParaWdk.WDK_PARA.SECRET.getVal(0L)
        );
        return client;
    }

    /**
     * Returns the response type that the request names through its own type parameter T. A normal
     * return means the response's isSuccess() was true, or that test mode produced a mock.
     */
    public static <T extends TaobaoResponse> T call(BaseTaobaoRequest<T> req) throws Exception {
        // The comparison ignores case, so Y or y selects the mock path. On that path no client is
        // built and no network call is made.
        if(SysParaWdk.WDK_PARA.TESTMODE.getVal(0L).equalsIgnoreCase("Y")) {
            ServiceLogs.truedebuglog("wdkCall-debugMode",JSONObject.toJSONString(req),0L);
            // The cast is unchecked and relies on mockResData returning the response class paired
            // with the request class. For a request class it does not handle, mockResData returns
            // null, and call hands that null back to the caller.
            return (T) mockResData(req);
        }

        TaobaoClient client = getClient();
        // Taken just before the start log and handed to the end log. The start log and the
        // test-mode log pass 0L instead.
        long startTime = System.currentTimeMillis();
        ServiceLogs.truedebuglog("wdkCall-Start",JSONObject.toJSONString(req),0L);
        try {
            // The session key comes from the system parameters through getSessionKey, not from the
            // client.
            T res = client.execute(req, getSessionKey(client));
            // A response can return without an exception yet still report failure. Its error code
            // and message are logged and then thrown as an exception.
            if (!res.isSuccess()) {
                ServiceLogs.errLog("wdkCall", null,
                        "调用淘宝接口错误，错误码[{0}],错误信息[{1}]",
                        new Object[]{res.getErrorCode(), res.getMsg()});
                // This exception is thrown inside the try, so the catch below also receives it.
                // The catch replaces it with a new 70001 exception whose message holds the gateway
                // URL, the API method name and this exception's message.
                throw new ServiceException("70001", "调用淘宝接口错误，错误码[{0}],错误信息[{1}]", new Object[]{res.getErrorCode(), res.getMsg()});
            }
            ServiceLogs.truedebuglog("wdkCall-End",JSONObject.toJSONString(res),startTime);
            return res;
        }catch(Exception e){
            // Every exception from execute or from the success check ends here, so callers only
            // ever see ServiceException 70001. The original exception's message goes into the
            // arguments, but the exception itself is not passed on.
            throw new ServiceException("70001",
                    "调用淘宝接口错误，接口地址[{0}],接口名称[{1}],错误信息[{2}]",
                    new Object[]{SysParaWdk.WDK_PARA.URL.getVal(0L),req.getApiMethodName(), e.getMessage()});

        }
    }



    /**
     * Builds a fake success response for each supported request class, tested in order by
     * instanceof. Create-activity requests get a new UniqueID as the activity data. Add-item
     * requests get a body that echoes the request's param0 beside a fixed sample result, plus a
     * MarketResult marked successful that holds a SKU with a fixed code text. Any other request
     * class falls through to null.
     */
    private static TaobaoResponse mockResData(BaseTaobaoRequest req){
        if(req instanceof AlibabaWdkMarketingItemdiscountCreateactivityRequest ){
            AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult mktRes = new AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult();
            // A fresh UniqueID is taken on each call, so repeated test-mode creations return
            // different activity ids.
            mktRes.setData(UniqueID.getUniqueID());
            mktRes.setSuccess(true);
            AlibabaWdkMarketingItemdiscountCreateactivityResponse res = new AlibabaWdkMarketingItemdiscountCreateactivityResponse();
            res.setResult(mktRes);
            return res;
        }else if(req instanceof AlibabaWdkMarketingItemdiscountAdditemRequest ){
            AlibabaWdkMarketingItemdiscountAdditemResponse res = new AlibabaWdkMarketingItemdiscountAdditemResponse();
            JSONObject json = new JSONObject();
            json.put("param0",((AlibabaWdkMarketingItemdiscountAdditemRequest) req).getParam0());
            // The canned result inside the body is the same text in every add-item branch. Only
            // the param0 echo and, in some branches, the outer key differ.
            json.put("alibaba_wdk_marketing_itemdiscount_additem_response",JSONObject.parse("{  \"result\":{\"message\":\"请求成功\",\"error_code\":\"REQUEST_PARAM_ERROR\",\"data\":{\"value\":100,\"sku_name\":\"商品名称\",\"sku_code\":\"12513\",\"item_shop_relation\":\"{2300929749296:1000847028}\",\"limit_info\":{  \"total_limit_cnt\":100,  \"user_limit_cnt\":10,  \"user_daily_limit_cnt\":2,  \"daily_limit_cnt\":30,  \"total_limit_cnt_double\":\"1.2\",  \"user_limit_cnt_double\":\"2.3\",  \"user_daily_limit_cnt_double\":\"3.4\",  \"daily_limit_cnt_double\":\"4.5\"}},\"success\":true  }}"));
            // Both a body and a result object are set, so a caller that reads either getBody or
            // getResult sees a success.
            res.setBody(json.toJSONString());
            AlibabaWdkMarketingItemdiscountAdditemResponse.MarketResult marketResult = new AlibabaWdkMarketingItemdiscountAdditemResponse.MarketResult();
            marketResult.setSuccess(true);
            AlibabaWdkMarketingItemdiscountAdditemResponse.ItemDiscountSku itemDiscountSku = new AlibabaWdkMarketingItemdiscountAdditemResponse.ItemDiscountSku();
            itemDiscountSku.setSkuCode("模拟");
            marketResult.setData(itemDiscountSku);
            res.setResult(marketResult);
            return res;
        }else if(req instanceof AlibabaWdkMarketingItembuygiftCreateactivityRequest ){
            AlibabaWdkMarketingItembuygiftCreateactivityResponse.MarketResult mktRes = new AlibabaWdkMarketingItembuygiftCreateactivityResponse.MarketResult();
            mktRes.setData(UniqueID.getUniqueID());
            mktRes.setSuccess(true);
            AlibabaWdkMarketingItembuygiftCreateactivityResponse res = new AlibabaWdkMarketingItembuygiftCreateactivityResponse();
            res.setResult(mktRes);
            return res;

        } else if(req instanceof AlibabaWdkMarketingItembuygiftAdditemRequest ){
            AlibabaWdkMarketingItembuygiftAdditemResponse res = new AlibabaWdkMarketingItembuygiftAdditemResponse();
            JSONObject json = new JSONObject();
            json.put("param0",((AlibabaWdkMarketingItembuygiftAdditemRequest ) req).getParam0());
            json.put("alibaba_wdk_marketing_itemdiscount_additem_response",JSONObject.parse("{  \"result\":{\"message\":\"请求成功\",\"error_code\":\"REQUEST_PARAM_ERROR\",\"data\":{\"value\":100,\"sku_name\":\"商品名称\",\"sku_code\":\"12513\",\"item_shop_relation\":\"{2300929749296:1000847028}\",\"limit_info\":{  \"total_limit_cnt\":100,  \"user_limit_cnt\":10,  \"user_daily_limit_cnt\":2,  \"daily_limit_cnt\":30,  \"total_limit_cnt_double\":\"1.2\",  \"user_limit_cnt_double\":\"2.3\",  \"user_daily_limit_cnt_double\":\"3.4\",  \"daily_limit_cnt_double\":\"4.5\"}},\"success\":true  }}"));
            res.setBody(json.toJSONString());
            AlibabaWdkMarketingItembuygiftAdditemResponse.MarketResult marketResult = new AlibabaWdkMarketingItembuygiftAdditemResponse.MarketResult();
            marketResult.setSuccess(true);
            AlibabaWdkMarketingItembuygiftAdditemResponse.ItemBuyGiftSku itemDiscountSku = new AlibabaWdkMarketingItembuygiftAdditemResponse.ItemBuyGiftSku();
            itemDiscountSku.setSkuCode("模拟买赠生成的商品");
            marketResult.setData(itemDiscountSku);
            res.setResult(marketResult);
            return res;
        }else if(req instanceof AlibabaWdkMarketingItempoolActivityCreateRequest){
            // This response type carries its data and success flag directly rather than wrapped in
            // a MarketResult.
            AlibabaWdkMarketingItempoolActivityCreateResponse res = new AlibabaWdkMarketingItempoolActivityCreateResponse();
            res.setData(UniqueID.getUniqueID());
            res.setIsSuccess(true);
            return res;
        }else if(req instanceof AlibabaWdkMarketingItempoolAdditemRequest){

            AlibabaWdkMarketingItempoolAdditemResponse res = new AlibabaWdkMarketingItempoolAdditemResponse();
            JSONObject json = new JSONObject();
            json.put("param0",((AlibabaWdkMarketingItempoolAdditemRequest ) req).getParam0());
            json.put("alibaba_wdk_marketing_itemdiscount_additem_response",JSONObject.parse("{  \"result\":{\"message\":\"请求成功\",\"error_code\":\"REQUEST_PARAM_ERROR\",\"data\":{\"value\":100,\"sku_name\":\"商品名称\",\"sku_code\":\"12513\",\"item_shop_relation\":\"{2300929749296:1000847028}\",\"limit_info\":{  \"total_limit_cnt\":100,  \"user_limit_cnt\":10,  \"user_daily_limit_cnt\":2,  \"daily_limit_cnt\":30,  \"total_limit_cnt_double\":\"1.2\",  \"user_limit_cnt_double\":\"2.3\",  \"user_daily_limit_cnt_double\":\"3.4\",  \"daily_limit_cnt_double\":\"4.5\"}},\"success\":true  }}"));
            res.setBody(json.toJSONString());
            AlibabaWdkMarketingItempoolAdditemResponse.MarketResult marketResult = new AlibabaWdkMarketingItempoolAdditemResponse.MarketResult();
            marketResult.setSuccess(true);
            AlibabaWdkMarketingItempoolAdditemResponse.ItemPoolSku itemDiscountSku = new AlibabaWdkMarketingItempoolAdditemResponse.ItemPoolSku();
            itemDiscountSku.setSkuCode("模拟【满折满减】生成的商品");
            marketResult.setData(itemDiscountSku);

            res.setResult(marketResult);
            return res;
        }else if(req instanceof AlibabaWdkMarketingItempoolStairAdditemRequest){
            AlibabaWdkMarketingItempoolStairAdditemResponse res = new AlibabaWdkMarketingItempoolStairAdditemResponse();
            JSONObject json = new JSONObject();
            json.put("param0",((AlibabaWdkMarketingItempoolStairAdditemRequest ) req).getParam0());
            json.put("alibaba_wdk_marketing_itemdiscount_addgift_response",JSONObject.parse("{  \"result\":{\"message\":\"请求成功\",\"error_code\":\"REQUEST_PARAM_ERROR\",\"data\":{\"value\":100,\"sku_name\":\"商品名称\",\"sku_code\":\"12513\",\"item_shop_relation\":\"{2300929749296:1000847028}\",\"limit_info\":{  \"total_limit_cnt\":100,  \"user_limit_cnt\":10,  \"user_daily_limit_cnt\":2,  \"daily_limit_cnt\":30,  \"total_limit_cnt_double\":\"1.2\",  \"user_limit_cnt_double\":\"2.3\",  \"user_daily_limit_cnt_double\":\"3.4\",  \"daily_limit_cnt_double\":\"4.5\"}},\"success\":true  }}"));
            res.setBody(json.toJSONString());
            AlibabaWdkMarketingItempoolStairAdditemResponse.MarketResult marketResult = new AlibabaWdkMarketingItempoolStairAdditemResponse.MarketResult();
            marketResult.setSuccess(true);
            AlibabaWdkMarketingItempoolStairAdditemResponse.ItemPoolSku itemDiscountSku = new AlibabaWdkMarketingItempoolStairAdditemResponse.ItemPoolSku();
            itemDiscountSku.setSkuCode("模拟生成的赠品");
            marketResult.setData(itemDiscountSku);
            res.setResult(marketResult);
            return res;
        }else if(req instanceof AlibabaWdkMarketingCouponCreateactivityRequest){
            AlibabaWdkMarketingCouponCreateactivityResponse res = new AlibabaWdkMarketingCouponCreateactivityResponse();
            // The coupon create mock sets only a raw body, with the new id as the data field. No
            // result object is set here, unlike the item-discount and buy-gift create branches.
            String r = "{\"alibaba_wdk_marketing_coupon_createactivity_response\":{ \"result\":{\"message\":\"请求ok\",\"data\":"+UniqueID.getUniqueID()+",\"error_code\":\"REQUEST_PARAM_ERROR\",\"success\":true}}}";
            res.setBody(r);
            return res;
        }else if(req instanceof AlibabaWdkMarketingCouponAdditemRequest){
            AlibabaWdkMarketingCouponAdditemResponse res = new AlibabaWdkMarketingCouponAdditemResponse();
            JSONObject json = new JSONObject();
            json.put("param0",((AlibabaWdkMarketingCouponAdditemRequest ) req).getParam0());
            json.put("alibaba_wdk_marketing_coupon_additem_response",JSONObject.parse("{  \"result\":{\"message\":\"请求成功\",\"error_code\":\"REQUEST_PARAM_ERROR\",\"data\":{\"value\":100,\"sku_name\":\"商品名称\",\"sku_code\":\"12513\",\"item_shop_relation\":\"{2300929749296:1000847028}\",\"limit_info\":{  \"total_limit_cnt\":100,  \"user_limit_cnt\":10,  \"user_daily_limit_cnt\":2,  \"daily_limit_cnt\":30,  \"total_limit_cnt_double\":\"1.2\",  \"user_limit_cnt_double\":\"2.3\",  \"user_daily_limit_cnt_double\":\"3.4\",  \"daily_limit_cnt_double\":\"4.5\"}},\"success\":true  }}"));
            res.setBody(json.toJSONString());
            AlibabaWdkMarketingCouponAdditemResponse.MarketResult marketResult = new AlibabaWdkMarketingCouponAdditemResponse.MarketResult();
            marketResult.setSuccess(true);
            AlibabaWdkMarketingCouponAdditemResponse.ItemCouponSku itemDiscountSku = new AlibabaWdkMarketingCouponAdditemResponse.ItemCouponSku();
            itemDiscountSku.setSkuCode("模拟【满减券活动】生成的商品");
            marketResult.setData(itemDiscountSku);
            res.setResult(marketResult);
            return res;
        }else if(req instanceof AlibabaWdkMarketingFullrangeCreateactivityRequest){
            AlibabaWdkMarketingFullrangeCreateactivityResponse res = new AlibabaWdkMarketingFullrangeCreateactivityResponse();
            // This branch follows the same body-only pattern as the coupon create branch, under
            // this request's own response key.
            String r = "{\"alibaba_wdk_marketing_fullrange_createactivity_response\":{ \"result\":{\"message\":\"请求ok\",\"data\":"+UniqueID.getUniqueID()+",\"error_code\":\"REQUEST_PARAM_ERROR\",\"success\":true}}}";
            res.setBody(r);
            return res;
        }else if(req instanceof AlibabaWdkMarketingFullrangeAddexchangeitemRequest){
            AlibabaWdkMarketingFullrangeAddexchangeitemResponse res = new AlibabaWdkMarketingFullrangeAddexchangeitemResponse();
            JSONObject json = new JSONObject();
            json.put("param0",((AlibabaWdkMarketingFullrangeAddexchangeitemRequest ) req).getParam0());
            json.put("alibaba_wdk_marketing_fullrange_addexchangeitem_response",JSONObject.parse("{  \"result\":{\"message\":\"请求成功\",\"error_code\":\"REQUEST_PARAM_ERROR\",\"data\":{\"value\":100,\"sku_name\":\"商品名称\",\"sku_code\":\"12513\",\"item_shop_relation\":\"{2300929749296:1000847028}\",\"limit_info\":{  \"total_limit_cnt\":100,  \"user_limit_cnt\":10,  \"user_daily_limit_cnt\":2,  \"daily_limit_cnt\":30,  \"total_limit_cnt_double\":\"1.2\",  \"user_limit_cnt_double\":\"2.3\",  \"user_daily_limit_cnt_double\":\"3.4\",  \"daily_limit_cnt_double\":\"4.5\"}},\"success\":true  }}"));
            res.setBody(json.toJSONString());
            AlibabaWdkMarketingFullrangeAddexchangeitemResponse.MarketResult marketResult = new AlibabaWdkMarketingFullrangeAddexchangeitemResponse.MarketResult();
            marketResult.setSuccess(true);
            AlibabaWdkMarketingFullrangeAddexchangeitemResponse.ItemStairSku itemDiscountSku = new AlibabaWdkMarketingFullrangeAddexchangeitemResponse.ItemStairSku();
            itemDiscountSku.setSkuCode("模拟生成换购品");
            marketResult.setData(itemDiscountSku);
            res.setResult(marketResult);
            return res;
        }
        // Reached for any request class not matched above.
        return null;
    }

    // session key 取自系统参数，client 未使用
    public static String getSessionKey(TaobaoClient client) {
        return SysParaWdk.WDK_PARA.SESSIONKEY.getVal(0L);
    }


}
