package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.component.ext.ExtPointService;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Base for consuming coupons and accounts: posts an order's payments to member accounts, or
 * reverses a posting, while holding a per-bill scene flag so that consume, reverse and gain never
 * run on the same bill at once.
 */
public class CouponUseBase extends PromotionImpl{
    
    /**
     * 消费入账或冲正
     * @param ent_id 集团号
     * @param calc_billid 业务单据标识
     * @param billno 单号
     * @param channel 渠道
     * @param type 类型,格式为 类型|交易流水号
     * @param sell_payments 销售支付流水
     * @param extobj 第三方请求扩展对象
     * @param accnts 账户清单
     * @return 返回记账的支付流水
     * @throws Exception
     */
    protected List<OrderSellPayBean> doConsumeBase(String calc_billid,long ent_id,String billno,String channel,String type,List<OrderSellPayBean> sell_payments,Object extobj, JSONArray accnts) throws Exception
    {
        // The type must be present. It selects the branch: "0" or "REPEAT" consumes, and any other
        // value reverses.
        if (StringUtils.isEmpty(type)) {
            throw new ServiceException("50004","{0} [{1}] is empty","","type");
        }
        
        // 类型格式是否是重试类型|交易流水号
        String transid = null;
        boolean quartz_reverse = false;
        // A type of the form "type|transid" carries the transaction serial. Only a '|' after the
        // first character is split, so "R|T1" gives type "R" and transid "T1". A leading '|'
        // leaves the whole string as the type.
        if(type.indexOf("|")>0) {
            String[] s = type.split("\\|");
            if(s.length>0) {
                type = s[0];
            }
            if(s.length>1) {
                transid = s[1];
            }
        }
        
        // 扩展请求对象
        ServiceResponse resp = null;
        OrderMainBean extbill = null;
        
        // 解析传递的对象
        if(extobj!=null) {
            // The extension object may be a ServiceResponse that collects warning messages, an
            // order passed in place of the cached calculation, or the marker string for a
            // scheduled reverse retry. Any other object is ignored.
            if(extobj instanceof ServiceResponse) {
                resp = (ServiceResponse)extobj;
            }else if(extobj instanceof OrderMainBean) {
                extbill = (OrderMainBean)extobj;
            }else if(extobj instanceof String) {
                if("QUARTZ_REVERSE".equals(extobj)) { //冲正重试标记的回调
                    quartz_reverse = true;
                }
            }
        }
        
        // 返回值
        StringBuffer cache_timestamp = new StringBuffer();
        // Only the consume branch fills this list. A reverse always returns it empty.
        List<OrderSellPayBean> sell_pays = new ArrayList<OrderSellPayBean>();
        
        // 调用类型为冲正
        if(!"0".equals(type) && !"REPEAT".equalsIgnoreCase(type)) {
            
            // 取缓存的订单计算数据
            OrderMainBean calc_order = null;          
            // The cached calculation is optional for a reverse. Without one, a bare order is
            // built, and the billno argument must then supply the bill number.
            if(!StringUtils.isEmpty(calc_billid)) {  
                Object obj = getOrderCacheData(calc_billid,cache_timestamp);
                if(obj!=null) {
                    calc_order = (OrderMainBean)obj; 
                }
            }
            
            // 重新构造单据
            if(calc_order==null) {
                calc_order = new OrderMainBean();
            }
            
            // 以传进来的billno为准
            if(!StringUtils.isEmpty(billno) && !"0".equals(billno)) {
                calc_order.setBillno(billno);
            }
            
            // 此处为无效单号
            if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
                // Reversing needs a real bill number. Empty or "0" is refused here, before any
                // scene flag is set.
                throw new ServiceException("50000", "冲正的订单号无效!");
            }
            
            calc_order.setEnt_id(ent_id);
            calc_order.setChannel(channel);
            
            // 判断当前订单是否在消费
            Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
            // A bill still marked CONSUME is mid-posting, so reversing now would race it. The
            // caller has to retry.
            if(flag!=null && "CONSUME".equalsIgnoreCase((String)flag)) {
                throw new ServiceException("50000", "[{0}]订单有记账进程未完成,不能冲正请重试!",calc_order.getBillno());
            }
            
            // 判断当前订单是否在返券
            if(flag!=null && "GAIN".equalsIgnoreCase((String)flag)) {
                // While gain is running, safe reverse mode with a transid only records the reverse
                // flag and returns without reversing. Without a transid the call fails so the
                // caller retries.
                if(getCalcConfig().isSafereversemode() && !StringUtils.isEmpty(transid)) {
                    // 更改标记
                    updateSafeReverseFlag(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket(),transid);
                    return sell_pays;
                }else {
                    throw new ServiceException("50000", "[{0}]订单返券未完成,不能冲正请重试!",calc_order.getBillno());
                }
            }          
            
            // When set, a failure in the reverse is swallowed and recorded as a safe-reverse flag
            // instead of being thrown.
            boolean ignerr = false;
            // 设置单据状态为冲正
            OrderSceneUtils.setOrderScene(calc_order.getBillno(),"REVERSE");            
            // Whatever happens inside, the finally block always moves the scene to REVERSE-END, so
            // a failed reverse does not leave the bill locked.
            try {
                boolean ok = true;
              
                // 安全冲正模式，冲正前先判断该订单是否记账
                if(getCalcConfig().isSafereversemode() && !StringUtils.isEmpty(transid)) {
                    // In safe mode, a saved posting record decides the outcome. An existing record
                    // makes errors tolerable unless this is the scheduled retry. A record whose
                    // transid differs from this one means another transaction's posting, which
                    // must not be reversed here, so the reverse is skipped.
                    OrderMainBean ord = OrderSaveImpl.getInstance().checkOrderBeanExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket());
                    if(ord!=null) {
                        if(!quartz_reverse) { //定时任务发起的冲正异常情况下不采用安全冲正
                            ignerr = true;
                        }
                        // 当前订单中已经存在记账过程,并且不是同一个单流水
                        if(!StringUtils.isEmpty(ord.getOrder_transid()) && !ord.getOrder_transid().equals(transid)){
                            ok = false;
                        }                    
                    }
                }
                                
                // When skipped, the method returns normally with no reverse done and the posting
                // record left in place.
                if(ok) {
                    // 设置当前冲正的流水号
                    if(!StringUtils.isEmpty(transid)) {
                        calc_order.setOrder_transid(transid);
                    }
                    // The saved posting record is deleted only after doReverse returns. A failed
                    // reverse therefore keeps the record for a later retry.
                    doReverse(calc_order, resp);
                   
                    // 执行成功后删除当前单据记账数据
                    OrderSaveImpl.getInstance().deleteOrder(ent_id,calc_order.getBillno(),calc_order.getMarket());
                }
            } catch (Exception ex) {
                // Failures are tolerated only in safe mode, with a transid and an existing posting
                // record, and not on a scheduled retry. All other failures are rethrown wrapped.
                if(getCalcConfig().isSafereversemode() && !StringUtils.isEmpty(transid) && ignerr)
                {
                    // 更改标记
                    updateSafeReverseFlag(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket(),transid);
                }
                else
                {
                    // 冲正调用错误 抛出异常
                    throw new ServiceException("10000", "会员账户冲正失败:{0}",ex.getMessage());    
                }
            }
            finally {
                OrderSceneUtils.setOrderScene(calc_order.getBillno(),"REVERSE-END");
            }
          
        }else {
            // 消费入账
            Object obj = null;
            
            // 判断是否从扩展对象里面获取
            if(StringUtils.isEmpty(calc_billid)) {
                // Without a calculation id, the order passed in as the extension object is used
                // directly. If neither is given, the call fails.
                if(extbill==null) {
                    throw new ServiceException("50004","{0} [{1}] is empty","","calc_billid");
                }
                obj = extbill;
            }else {
                obj = getOrderCacheData(calc_billid,cache_timestamp);
            }
            
            // 取订单的计算数据
            if(obj==null) {
                throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",calc_billid);
            }
            
            // 转换
            OrderMainBean calc_order = (OrderMainBean) obj;
            // The billno override and the duplicate-posting check apply only to cached
            // calculations. A passed-in order is taken as is.
            if(extbill==null) {
                // 以传进来的billno为准
                if(!StringUtils.isEmpty(billno) && !"0".equals(billno)) {
                    calc_order.setBillno(billno);
                }
                // 无效的单号
                if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
                    throw new ServiceException("50000", "[{0}] 计算数据的单号无效!", calc_billid);
                }
                // 判断当前订单是否已经记过账
                OrderSaveService ordersave = (OrderSaveService)SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
                // A bill that already has a saved posting record is refused, so a bill cannot be
                // posted twice.
                if(ordersave.checkOrderExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket())) {
                    throw new ServiceException("99999","[{0}]订单已存在,不能重复记账!",calc_order.getBillno());
                }
            }
            
            // 判断当前订单是否在执行冲正
            Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
            // Consume is refused while a reverse is running. While gain is running, consume is
            // refused only for cached calculations; a passed-in order may proceed.
            if(flag!=null && "REVERSE".equalsIgnoreCase((String)flag)) {
                throw new ServiceException("50000", "[{0}]订单有冲正进程未完成,不能重复记账!",calc_order.getBillno());
            }
            // 判断当前订单是否在返券
            if(extbill==null && flag!=null && "GAIN".equalsIgnoreCase((String)flag)) {
                throw new ServiceException("50000", "[{0}]订单返券未完成,不能重复记账!",calc_order.getBillno());
            }            
            
            // 设置当前状态为消费状态
            OrderSceneUtils.setOrderScene(calc_order.getBillno(),"CONSUME");
            // The finally block clears the scene rather than setting an end marker, so the bill is
            // free for any later action.
            try {
                // 同步支付信息
                if(sell_payments!=null && sell_payments.size()>0) {
                  	// Incoming payments take overage and overpay from the cached calculation's
                  	// rows with the same rownoid. Rows without a rownoid, or without a match, keep
                  	// their own values.
                  	validateSellPayments(sell_payments);
                	// 同步支付内容
                    for (int i = 0; i < sell_payments.size(); i++) {
                        OrderSellPayBean sellpay = sell_payments.get(i);
                        if (!StringUtils.isEmpty(sellpay.getRownoid()) && calc_order != null && calc_order.getSell_payments() != null) {
                          for (int j = 0; j < calc_order.getSell_payments().size(); j++) {
                        	  OrderSellPayBean pay = calc_order.getSell_payments().get(j);
                              if (sellpay.getRownoid().equals(pay.getRownoid())) {
                            	  // 同步关系
                            	  sellpay.setOverage(pay.getOverage());
                            	  sellpay.setOverpay(pay.getOverpay());
                                  break;
                              }                          	
                          }
                        }
                    }
                }
                // 计算完成后的支付信息
                calc_order.setSell_payments(sell_payments);
                
                // 入账流水
                JSONArray array = new JSONArray();
                
                // For flag "3" rows whose paytype differs from paycode, the charge is stored as
                // the absolute money. A missing rate is derived as money/amount to 6 places, e.g.
                // 7.2/1.0 gives 7.2.
                if (calc_order.getSell_payments() != null) {
                    for(OrderSellPayBean pay:calc_order.getSell_payments()) 
                    {
                        // 找零取绝对值
                        if("3".equals(pay.getFlag()) && !pay.getPaytype().equals(pay.getPaycode()))
                        {
                            // 找零取绝对值
                            pay.setRemain_charge(Math.abs(pay.getMoney()));
                            // 汇率
                            if(pay.getRate()<=0) {
                                pay.setRate(PrecisionUtils.doubleConvert(pay.getMoney()/pay.getAmount(), 6));
                            }
                        }
                    }
                    for (OrderSellPayBean pay : calc_order.getSell_payments()) {
                        // Only account payments with a nonzero amount at 2 decimals are posted.
                        // Refunds with negative amounts count through abs.
                        if (isAccountPayment(pay) 
                                && PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0, 2) >0) {                            
                            // 单码多扫限制使用的业务
                            if(!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay())){                                
                                // For invoice type "1", paycodes listed as single-coupon are not
                                // posted here unless the paytype is "DK".
                                if("1".equals(calc_order.getInvoice_type()) 
                                        && !"DK".equals(pay.getPaytype()) 
                                        && matchSingleCouponPaycode(getCalcConfig().getSinglecouponpay().split(","),pay.getPaycode())) {
                                    continue;
                                }
                            }
                            
                            JSONObject json = buildSingleParam(calc_order, pay);
                            if (json != null) {
                                // 是否对比成功
                                boolean exist = false;
                                // 一码多扫使用
                                if ("01".equalsIgnoreCase(json.getString("trans_type")) 
                                        && !StringUtils.isEmpty(json.getString("accnt_no")) 
                                        && !"0".equals(json.getString("accnt_no"))) {
                                    // A use ("01") of a real account number that repeats an
                                    // earlier row with the same cid, group, type and original
                                    // account number is merged into that row. Amount, face value
                                    // and cash cost are added, so one posting covers several scans
                                    // of one code.
                                    for (int i = 0; array != null && i < array.size(); i++) {
                                        JSONObject jsn = array.getJSONObject(i);
                                        if (json.getString("cid").equals(jsn.getString("cid"))
                                                && json.getString("group_id").equals(jsn.getString("group_id"))
                                                && json.getString("type_id").equals(jsn.getString("type_id"))
                                                && json.getString("trans_type").equals(jsn.getString("trans_type"))
                                                && json.getString("accnt_no").equals(jsn.getString("original_accnt_no"))) {
                                            // 合并支付金额
                                            jsn.put("amount",PrecisionUtils.doubleConvert(jsn.getDouble("amount")+json.getDouble("amount")));
                                            jsn.put("face_value",PrecisionUtils.doubleConvert(jsn.getDouble("face_value")+json.getDouble("face_value")));
                                            jsn.put("cash_cost",PrecisionUtils.doubleConvert(jsn.getDouble("cash_cost")+json.getDouble("cash_cost"),4));
                                            // 支付流水号
                                            pay.setCoupon_pay_token(pay.getPayno());
                                            // 卡号
                                            pay.setPayno(jsn.getString("accnt_no"));
                                            exist =true;
                                            break;
                                        }                                                                               
                                    }
                                }
                                // 未合并到已有流水
                                if(!exist) {
                                    // 消费积分
                                    if("01".equalsIgnoreCase(json.getString("trans_type")) 
                                            && !StringUtils.isEmpty(json.getString("accnt_no")) 
                                            && !"0".equals(json.getString("accnt_no")))
                                    {
                                        // The first use of a real account is posted under a fresh
                                        // 19-digit object id. The scanned number is kept in
                                        // original_accnt_no, and later scans match against that
                                        // field. The payment keeps its old payno as the coupon pay
                                        // token and takes the new id as its payno.
                                        List<String> ls = UniqueID.getUniqueNoArray(1, 19);
                                        // 替换成对象id
                                        json.put("original_accnt_no", json.getString("accnt_no"));
                                        json.put("accnt_no", ls.get(0));
                                        // Consumer ids starting with "Q" follow the new account
                                        // id, prefixed with "Q" again.
                                        if(pay.getConsumers_id().startsWith("Q")) {
                                            pay.setConsumers_id("Q"+json.getString("accnt_no"));
                                        }
                                        // 支付流水号
                                        pay.setCoupon_pay_token(pay.getPayno());
                                        // 卡号
                                        pay.setPayno(json.getString("accnt_no"));
                                    }
                                    // 消费纸本券余额账户
                                    if("01".equalsIgnoreCase(json.getString("trans_type")) 
                                            && !StringUtils.isEmpty(json.getString("cid"))
                                            && isPaperBalanceCoupon(json.getString("cid"),getCalcConfig()))
                                    {
                                        // Paper balance coupons are posted under a generated cid
                                        // of "8000" plus 16 digits, and the paper number is kept
                                        // in original_paper_no.
                                        List<String> ls = UniqueID.getUniqueNoArray(1, 16);
                                        // 替换成对象id
                                        json.put("original_paper_no", json.getString("cid"));
                                        // cid
                                        json.put("cid", "8000"+ls.get(0));
                                        pay.setConsumers_id(json.getString("cid"));
                                    }
                                    
                                    // 消费流水加入到入账数组中
                                    array.add(json);
                                }                                
                                // 把支付流水加入到记账集合中
                                sell_pays.add(pay);
                            }
                        }
                    }
                    
                    // 初始化券余额和流水号
                    for(OrderSellPayBean pay:sell_pays) 
                    {
                        // -1 marks balance and trace number as not yet returned. They stay -1 if
                        // no posting happens or the response lacks those fields.
                        pay.setCoupon_balance(-1);
                        pay.setCoupon_trace_seqno(-1);
                    }
                }
                
                // 仅积分时按REPEAT处理,不调用账户记账
                if(extbill == null) {
                    // An order with points only is treated as REPEAT. Its scene and coupon flags
                    // are still updated, but no account call is made.
                    if(isOnlyPointKH(calc_order)) {
                        type = "REPEAT";
                    }                          
                }
                
                // 移除VALIDAMT流水
                for(int i=0;i<array.size();i++) {
                    if("VALIDAMT".equalsIgnoreCase(array.getJSONObject(i).getString("group_id"))) {
                        array.remove(i);
                        i--;
                    }
                }
                
                // Posting happens only if rows remain and the type is not REPEAT. A REPEAT still
                // marks allotments and rewrites the cache.
                if (array.size() >0 && !"REPEAT".equalsIgnoreCase(type)){  
                    // 持久化到本地账户清单
                    if(calc_order.getInvoice_type().equals("4")) {
                        // For invoice type "4", the caller's account list is updated first. Rows
                        // with op "15" are skipped. Uses ("01") add and other trans types
                        // subtract. Rows with a face value are skipped, since their split coupons
                        // were already persisted.
                        for (int i = 0; array != null && i < array.size(); i++) {
                            int sign = 1;
                            JSONObject json = array.getJSONObject(i);
                            // 不记到留存账户的
                            if("15".equalsIgnoreCase(DataUtils.getJsonData(json, "op", true, ""))) {
                                continue;
                            }
                            if(!("01".equalsIgnoreCase(DataUtils.getJsonData(json, "trans_type", true, "")))){
                                sign = -1;
                            }                                    
                            // 不分券   分券已持久化
                            if (PrecisionUtils.doubleCompare(DataUtils.getJsonData(json, "face_value", true, 0d), 0.00d, 2) > 0) {
                                continue;
                            }else {
                                boolean found = false;
                                for (int j = 0; j < accnts.size(); j++)
                                {
                                    // A matching group, type and cid adjusts both amount and
                                    // balance. Otherwise a virtual account row is added with the
                                    // signed amount, e.g. a non-01 amount of 5 becomes -5.
                                    if (ObjectMatch(json, accnts.getJSONObject(j), "group_id") &&
                                            ObjectMatch(json, accnts.getJSONObject(j), "type_id") &&
                                            ObjectMatch(json, accnts.getJSONObject(j), "cid"))
                                    {
                                        accnts.getJSONObject(j).put("amount", DataUtils.getJsonData(accnts.getJSONObject(j), "amount", true, 0d)+sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                        accnts.getJSONObject(j).put("balance", DataUtils.getJsonData(accnts.getJSONObject(j), "balance", true, 0d)+sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                        found=true; 
                                        break;
                                    }
                                }
                                if (found) {
                                    continue;
                                }
                                //生成一个虚拟的账户清单 
                                JSONObject row = new JSONObject();
                                row.put("group_id",DataUtils.getJsonData(json, "group_id", true, ""));
                                row.put("type_id",DataUtils.getJsonData(json, "type_id", true, ""));
                                row.put("face_value",DataUtils.getJsonData(json, "face_value", true, 0d));
                                row.put("amount",sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                row.put("balance",sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                row.put("accnt_no",DataUtils.getJsonData(json, "accnt_no", true, ""));
                                row.put("cid",DataUtils.getJsonData(json, "cid", true, ""));
                                if("01".equalsIgnoreCase(DataUtils.getJsonData(json, "group_id", true, ""))) {
                                    row.put("type_name",MapUtils.getString(EventConstant.AccountPointName,DataUtils.getJsonData(json, "type_id", true, ""),"消费积分"));
                                }
                                accnts.add(row);
                            }
                        }
                    }
                    
                    // When a point service is configured, point rows (group "01", op not "15") are
                    // moved out of the array and posted by that service. The account center then
                    // never sees them.
                    try {  // 自定义积分化计算
                        if (!StringUtils.isEmpty(getCalcConfig().getPointService())) {
                            JSONArray pointarray = null;
                            //自定义积分由积分服务记账
                            for (int i = 0; array != null && i < array.size(); i++) {
                                JSONObject json = array.getJSONObject(i);
                                if(!"01".equals(json.get("group_id"))
                                        || "15".equals(json.get("op"))) {
                                    continue;
                                }
                                if(pointarray==null) {
                                    pointarray = new JSONArray();
                                }
                                pointarray.add(json);
                                array.remove(i);
                                i--;
                            }
                           
                            if(pointarray!=null && pointarray.size()>0) {
                                ExtPointService svr = (ExtPointService)SpringBeanFactory.getBean(getCalcConfig().getPointService(), ExtPointService.class);
                                svr.change(getCalcConfig().getPointService(), calc_order, pointarray) ;    
                            }
                        }
                                
                        // 会员相关业务
                        JSONArray acc_array = new JSONArray();
                        // 合并会员相同账户
                        if(calc_order.getInvoice_type().equals("4") ){
                            if(array.size()>0){
                                JSONObject json = new JSONObject();
                                for(int i=0;i<array.size();i++){
                                    json = array.getJSONObject(i);
                                    if(json!=null){
                                        // group_id为02、07的合并记账
                                        if("02".equals(json.get("group_id")) || "07".equals(json.get("group_id"))){
                                            // trans_type为02的不合并
                                            if("02".equals(json.get("trans_type"))){
                                                acc_array.add(json.clone());
                                            }else{
                                                boolean find_match = false;
                                                // The loop does not stop at the first match. With
                                                // duplicate keys already in acc_array, every match
                                                // would take the amount again.
                                                for(int j=0;j<acc_array.size();j++){
                                                    JSONObject acc = acc_array.getJSONObject(j);
                                                    // group_id,type_id,op,cid相同的合并
                                                    if(ObjectMatch(json,acc,"group_id") && ObjectMatch(json,acc,"type_id") && ObjectMatch(json,acc,"op") && ObjectMatch(json,acc,"cid")){
                                                        find_match = true;
                                                        // 累加金额、成本
                                                        acc.put("amount", PrecisionUtils.add(acc.getDouble("amount"), json.getDouble("amount")));
                                                        acc.put("cash_cost", PrecisionUtils.add(acc.getDouble("cash_cost"), json.getDouble("cash_cost")));
                                                        
                                                        // 待记账的accnt_no,传值0
                                                        acc.put("accnt_no", "0");
                                                        // 待记账的cid，如果是Q开头改传0
                                                        if(acc.getString("cid").startsWith("Q")){
                                                            acc.put("cid", "0");
                                                        }                                                        
                                                    }
                                                }
                                                if(!find_match){
                                                    acc_array.add(json.clone());
                                                }
                                            }
                                        }else{
                                            acc_array.add(json.clone());
                                        }
                                    }
                                }
                            }
                        }else{
                            // Other invoice types post the array itself, with no merging.
                            acc_array = array;
                        }
                                                
                        if (acc_array.size() > 0) {  // 转入到账户
                            JSONObject json = new JSONObject();
                            // The transid goes along as trans_id, so the account center can tie
                            // this posting to a later reverse of the same transaction.
                            if (!StringUtils.isEmpty(transid)) {
                                json.put("trans_id", transid);
                            }
                            json.put("channel_id", calc_order.getChannel());
                            json.put("cust_accnt_changes", acc_array);

                            // 账户入账
                            String paramstr = json.toJSONString();

                            // 记录日志
                            if (resp != null) {
                                resp.addWarnmsg("账户增减数据:{0}", paramstr);
                            }

                            // 会员中心入账
                            ServiceResponse response = AccntAccessImpl.getInstance().change(ent_id, paramstr);

                            // 取返回数据
                            obj = response.getData();

                            // 把入账的流水ID 循环填各个支付信息
                            if (obj != null && obj instanceof JSONArray) {
                                // The response replaces array. For invoice type "4", the account
                                // list is updated from it. Otherwise response rows are matched to
                                // sell_pays by position.
                                array = (JSONArray) obj;
                                for (int i = 0; i < array.size(); i++) {                                    
                                    json = array.getJSONObject(i);
                                    if(calc_order.getInvoice_type().equals("4")){
                                        //通过transno找出原请求的对应trans_type
                                        String trans_type = DataUtils.getJsonData(json, "trans_type", false, "");
                                        // The trans type is found by the request's trans_no, then
                                        // by account number plus cid, and defaults to "02". A
                                        // "N/A" default keeps missing fields from matching.
                                        for(int k=0;k<acc_array.size();k++){                                            
                                            if(DataUtils.getJsonData(json, "transno", false, "N/A").equals(acc_array.getJSONObject(k).getString("trans_no"))){
                                                trans_type = acc_array.getJSONObject(k).getString("trans_type");
                                                break;
                                            }
                                        }
                                        // 找不到则通过accnt_no+cid来找
                                        if(StringUtils.isEmpty(trans_type)){
                                            for(int k=0;k<acc_array.size();k++){                                            
                                                if(DataUtils.getJsonData(json, "accnt_no", false, "N/A").equals(acc_array.getJSONObject(k).getString("accnt_no"))
                                                        && DataUtils.getJsonData(json, "cid", false, "N/A").equals(acc_array.getJSONObject(k).getString("cid"))){
                                                    trans_type = acc_array.getJSONObject(k).getString("trans_type");
                                                    break;
                                                }
                                            }
                                        }
                                        // 仍找不到时默认02
                                        if(StringUtils.isEmpty(trans_type)){
                                            trans_type = "02";
                                        }
                                        int sign = 1; //trans_type=01的符号为加，金额不变  trans_type非01符号为减，金额取反
                                        if(!("01".equals(trans_type))){
                                            sign = -1;
                                        }
                                        // 面值大于零的
                                        if (PrecisionUtils.doubleCompare(DataUtils.getJsonData(json, "face_value", true, 0d), 0.00d, 2) > 0) {
                                            // For face-value rows that are not "01", the amount is
                                            // face value minus balance, capped at the requested
                                            // amount. E.g. face 100, balance 70, request 20 gives
                                            // -20. A "01" row takes its signed balance as both
                                            // amount and balance.
                                            if(!("01".equals(trans_type))){ //非01时取面值与余额之差,不超过请求金额
                                                double dec_amt = DataUtils.getJsonData(json, "face_value", false, 0d);
                                                dec_amt = PrecisionUtils.doubleConvert(dec_amt - DataUtils.getJsonData(json, "balance", false, 0d));
                                                // 获取请求金额
                                                for(int k=0;k<acc_array.size();k++){                                            
                                                    if(DataUtils.getJsonData(json, "transno", false, "N/A").equals(acc_array.getJSONObject(k).getString("trans_no"))){
                                                        double amt = DataUtils.getJsonData(acc_array.getJSONObject(k), "amount", true, 0d);
                                                        // 请求的金额更小时取请求的金额
                                                        if(PrecisionUtils.doubleCompare(amt, dec_amt, 2) < 0){
                                                            dec_amt = amt;
                                                        }
                                                        break;
                                                    }
                                                }
                                                json.put("amount", sign*dec_amt);
                                                json.put("balance", DataUtils.getJsonData(json, "balance", false, 0d));
                                            }else{
                                                json.put("amount", sign*DataUtils.getJsonData(json, "balance", false, 0d));
                                                json.put("balance", sign*DataUtils.getJsonData(json, "balance", false, 0d));
                                            }                                            
                                            // Rows of the same group and type with no account
                                            // number are all removed. Only the first row with the
                                            // same account number is removed. The response row is
                                            // then appended.
                                            for (int j = 0; j < accnts.size(); j++)
                                            {   
                                                String no = accnts.getJSONObject(j).getString("accnt_no");
                                                if (ObjectMatch(json, accnts.getJSONObject(j), "group_id") && ObjectMatch(json, accnts.getJSONObject(j), "type_id"))
                                                {   
                                                    if(StringUtils.isEmpty(no) || "0".equals(no)) {
                                                        accnts.remove(j);
                                                        j--;
                                                    }else if(no.equals(json.get("accnt_no"))) {
                                                        accnts.remove(j);
                                                        break;
                                                    }                                              
                                                }   
                                            }
                                            accnts.add(json);  
                                        }else{ //否则更新以下字段：type_name,eff_date,exp_date,usedesc,usertype,cid,src_tenant_code
                                            // Rows without a face value only refresh descriptive
                                            // fields on the first account with the same group,
                                            // type and cid.
                                            for (int j = 0; j < accnts.size(); j++)
                                            {   
                                                if (ObjectMatch(json, accnts.getJSONObject(j), "group_id") && ObjectMatch(json, accnts.getJSONObject(j), "type_id") && ObjectMatch(json, accnts.getJSONObject(j), "cid"))
                                                {   
                                                   accnts.getJSONObject(j).put("type_name", DataUtils.getJsonData(json, "type_name", false, ""));
                                                   accnts.getJSONObject(j).put("eff_date", DataUtils.getJsonData(json, "eff_date", false, ""));
                                                   accnts.getJSONObject(j).put("exp_date", DataUtils.getJsonData(json, "exp_date", false, ""));
                                                   accnts.getJSONObject(j).put("usedesc", DataUtils.getJsonData(json, "usedesc", false, ""));
                                                   accnts.getJSONObject(j).put("usertype", DataUtils.getJsonData(json, "usertype", false, ""));
                                                   accnts.getJSONObject(j).put("cid", DataUtils.getJsonData(json, "cid", false, ""));
                                                   accnts.getJSONObject(j).put("src_tenant_code", DataUtils.getJsonData(json, "src_tenant_code", false, ""));
                                                   break;
                                                }   
                                            }
                                        }
                                    }else{
                                        // The position match fails when responses outnumber
                                        // payments. Extra responses are ignored.
                                        if (json != null && i < sell_pays.size()) {
                                                                                        
                                            // 回填支付券信息
                                            if (StringUtils.isEmpty(sell_pays.get(i).getPayno()) && json.containsKey("accnt_no")) {
                                                // 卡号
                                                sell_pays.get(i).setPayno(json.getString("accnt_no"));
                                            }
                                            if (json.containsKey("balance")) {
                                                // 券余额
                                                sell_pays.get(i).setCoupon_balance(json.getDoubleValue("balance"));
                                            }
                                            if (json.containsKey("trans_no")) {
                                                // 交易流水号
                                                sell_pays.get(i).setCoupon_trace_seqno(json.getLongValue("trans_no"));
                                            }
                                            if (json.containsKey("type_name")) {
                                                // 券类型名称
                                                sell_pays.get(i).setCoupon_name(json.getString("type_name"));
                                            }
                                            if (json.containsKey("eff_date")) {
                                                // 营销券生效时间
                                                sell_pays.get(i).setCoupon_eff_date(json.getString("eff_date"));
                                            }
                                            if (json.containsKey("exp_date")) {
                                                // 营销券过期时间
                                                sell_pays.get(i).setCoupon_exp_date(json.getString("exp_date"));
                                            }
                                            if (json.containsKey("src_tenant_code")) {
                                                // 租户号
                                                sell_pays.get(i).setCoupon_tenant_code(json.getString("src_tenant_code"));
                                            }
                                            if (json.containsKey("usedesc")) {
                                                // 券使用说明
                                                sell_pays.get(i).setCoupon_usedesc(json.getString("usedesc"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // 记账调用错误 抛出异常
                        throw new ServiceException("10000", "会员账户记账失败:{0}",ex.getMessage());
                    }
                }
                
                // 标记用券分摊为已使用
                for(int j=0;j<calc_order.getSell_details().size();j++) {
                    OrderSellDetailBean sellitem = (OrderSellDetailBean)calc_order.getSell_details().get(j);
                    List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
                    if(coupon_uses!=null) {
                        for(int k=0;k<coupon_uses.size();k++) {
                            coupon_uses.get(k).setFlag("Y");
                        }
                    }
                }
                
                // 持久化到订单计算
                if(!StringUtils.isEmpty(calc_billid)) {
                    // A clone is written back to the cache with the timestamp read earlier. An
                    // empty id returned means the write failed, and the call fails even though the
                    // accounts were already posted.
                    calc_billid = setOrderCacheData(calc_billid,calc_order.clone(),cache_timestamp);
                    
                    // 订单计算数据缓存失败
                    if(StringUtils.isEmpty(calc_billid)) {
                        throw new ServiceException("10000", "订单计算数据缓存失败!");
                    }
                }
            }
            finally {
                OrderSceneUtils.clearOrderScene(calc_order.getBillno());
            }
        }
        
        // 返回记账的支付流水
        return sell_pays;
    }        
}
