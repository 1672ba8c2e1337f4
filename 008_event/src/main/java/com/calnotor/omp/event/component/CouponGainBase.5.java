package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.GainCouponPolicy;
import com.calnotor.omp.event.component.ext.ExtPointService;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

/****
 * 促销下发组件
 * 注意在执行下发之前，会先调用订单冲正服务，再下发回去
 */
public class CouponGainBase extends PromotionImpl
{
    /**
     * 根据促销计算结果订单bean对象，生成变更账户json数组对象（含下发劵、积分）
     * @param calc_order 计算结果订单bean对象
     * @param calc_out 促销输出bean对象，生成时，若gain_out为空时，会初始化为空的ArrayList对象
     * @return JSONArray（变更账户json数组对象）
     * @throws Exception
     */
    public JSONArray buildGainCoupon(OrderMainBean calc_order,CalcOutputBean calc_out) throws Exception
    {
        if(calc_order.getGainslist() == null || calc_order.getGainslist().size() <= 0) return null;
        List<CalcOutputCouponGainBean> gain_out = calc_out.getCoupon_gain();
        if(gain_out == null)
        {
            gain_out = new ArrayList<CalcOutputCouponGainBean>();
            calc_out.setCoupon_gain(gain_out);
        }
        JSONArray array = new JSONArray();

        // Order-level coupon gains are rebuilt from scratch on each call, because buildOrderGains
        // appends to this list.
        calc_order.setCoupon_gains(null);

        for(EventCalcGain gain : calc_order.getGainslist())
        {
            EvtResultCouponBean coprule = gain.getCoprule();
            String account = gain.getAccount();
            double gainje = gain.getGainje();
            
            // An empty anonymous or registered issue flag is treated as "2". For anonymous
            // members, "2" means no coupon is issued.
            if(StringUtils.isEmpty(coprule.getCop_gain_nall())) coprule.setCop_gain_nall("2");
            if(StringUtils.isEmpty(coprule.getCop_gain_hall())) coprule.setCop_gain_hall("2");
            
            // 根据促销配置,获得下发介质
            String media = null;
            if(StringUtils.isEmpty(calc_order.getConsumers_id()))
            {
                // 是否会员下发
                if("2".equals(coprule.getCop_gain_nall()))
                {
                    // 说明不允许匿名会员下发劵,需删除分配的劵
                    // 处理赠送劵分摊信息
                    for(OrderSellDetailBean sellitem : calc_order.getSell_details())
                    {
                        if(sellitem.getCoupon_gains() == null) continue;
                        
                        for(int i = 0; i < sellitem.getCoupon_gains().size(); i++)
                        {
                            // Event ids are compared with ==. For boxed ids this is reference
                            // equality, not value equality.
                            if(sellitem.getCoupon_gains().get(i).getEvent_id() == coprule.getEvt_id() &&
                               sellitem.getCoupon_gains().get(i).getCoupon_type().equalsIgnoreCase(coprule.getCop_type()))
                            {
                                // Stepping i back after a removal keeps the element that moved
                                // into this slot from being skipped.
                                sellitem.getCoupon_gains().remove(i);
                                i--;
                                continue;
                            }
                        }
                    }
                    // Anonymous orders that are not allowed coupons produce no output entry and no
                    // account change for this gain.
                    continue;
                }
                else
                {
                    // 线下会员下发
                    media = "1";
                }
            }
            else
            {
                // 检查线上是否下发注册会员
                if("1".equals(coprule.getCop_gain_hall()) || "3".equals(coprule.getCop_gain_hall()))
                {
                    // 说明允许线上注册会员下发劵
                    media = "1";
                }
                else
                {
                    // 按线上劵下发
                    media = "2";
                }
            }
            // 如果是纸质劵，则按线下模式下发
            if("0".equals(coprule.getResulttype()))
            {
                // A paper coupon ("0") always uses media "0", whatever the member state. It is
                // reported in the output but not posted to the account.
                media = "0";
            }
            
            // 生成劵
            JSONObject json = buildSingleParam(calc_order,coprule,media,account,gainje);

            // 非纸质劵且金额大于0时才加入账户变更
            if(!"0".equals(coprule.getResulttype()) && gainje > 0d)
            {
                // Only non-paper coupons with a positive amount are posted. Zero-amount and paper
                // coupons are still listed in the output below.
                array.add(json);
            }
            
            // 构建返回数据结构（抵用券下发结果）
            CalcOutputCouponGainBean copgain = new CalcOutputCouponGainBean();
            copgain.setCoupon_group(json.getString("group_id"));
            copgain.setCoupon_type(json.getString("type_id"));
            copgain.setCoupon_class(coprule.getPay_code());
            copgain.setCoupon_name(coprule.getPay_name());
            copgain.setMedia(media);
            copgain.setAccount(StringUtils.isEmpty(account) ? "0" : account);
            // Any invoice_type other than "1" is treated as a return, and the output amount is
            // negated. For example, 50 becomes -50.
            if("1".equalsIgnoreCase(calc_order.getInvoice_type()))
            {
                // 销售
                copgain.setAmount(json.getDouble("amount"));
            }
            else
            {
                // 退货
                copgain.setAmount(json.getDouble("amount")*-1);
            }
            copgain.setFace_value(json.getDouble("face_value"));
            copgain.setEff_date(json.getString("min_date"));
            copgain.setExp_date(json.getString("max_date"));
            copgain.setGain_event_id(coprule.getEvt_id());
            copgain.setGain_policy_id(coprule.getPolicy_id());
            
            // 使用互斥描述,使用说明,激活
            if(!StringUtils.isEmpty(gain.getGaindesc())) copgain.setDescribe(gain.getGaindesc());
            else copgain.setDescribe(coprule.getUse_mutex());            
            if(!StringUtils.isEmpty(coprule.getMemo())) copgain.setUsedesc(coprule.getMemo());
            // 非纸质劵查询劵的使用明细
            Map<String,Object> map = null;
            // Usage details are only looked up for non-paper coupons. For paper coupons the map
            // stays null.
            if(!"0".equals(coprule.getResulttype())) map = getGainCouponInfo(calc_order.getEnt_id(),json.getString("group_id"),json.getString("type_id"));
            if(map != null && map.containsKey("detail_usage_desc")) copgain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
            if(map != null && map.containsKey("detail_usage_rule")) copgain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));

            // 激活方式->已发新增签收后激活的描述
            if(StringUtils.isEmpty(json.getString("min_date")))
            {
                String msg = copgain.getDescribe();

                if(json.containsKey("delay_days") && json.getIntValue("delay_days") > 0)
                {
                    // 非消费激活，按天延迟
                    copgain.setDescribe(msg + ";"+"在订单签收后"+json.getIntValue("delay_days")+"天激活才生效!");
                }
                else
                {
                    // 非消费激活
                    copgain.setDescribe(msg + ";"+"在订单签收后激活才生效!");
                }
            }
            
            gain_out.add(copgain);
            // 添加带有分摊写入的返劵列表
            buildOrderGains(calc_order,copgain);
        }
        return array;
    }
    
    private void buildOrderGains(OrderMainBean calc_order,CalcOutputCouponGainBean gain_out) throws Exception
    {
        List<OrderCopGainsBean> gains = calc_order.getCoupon_gains();
        
        if(gains == null)
        {
            gains = new ArrayList<OrderCopGainsBean>();
            calc_order.setCoupon_gains(gains);
        }
        
        OrderCopGainsBean gain = new OrderCopGainsBean();
        gain.setCoupon_group(gain_out.getCoupon_group());
        gain.setCoupon_type(gain_out.getCoupon_type());
        gain.setCoupon_name(gain_out.getCoupon_name());
        gain.setCoupon_class(gain_out.getCoupon_class());
        gain.setCoupon_account(gain_out.getAccount());
        gain.setEvent_id(gain_out.getGain_event_id());
        gain.setPolicy_id(gain_out.getGain_policy_id());
        gain.setFace_value(gain_out.getFace_value());
        gain.setAmount(gain_out.getAmount());
        gain.setDescribe(gain_out.getDescribe());
        gain.setEff_date(gain_out.getEff_date());
        gain.setExp_date(gain_out.getExp_date());
        gain.setMedia(gain_out.getMedia());
        
        gains.add(gain);
    }

    /***
     * 生成变更账户时需要的单个抵用券(含积分)json对象
     * @param order
     * @param coprule
     * @param media
     * @param account
     * @param je
     * @return
     * @throws Exception
     */
    protected JSONObject buildSingleParam(OrderMainBean order,EvtResultCouponBean coprule,String media,String account,double je) throws Exception
    {
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        long trans_no = UniqueID.getUniqueID();

        JSONObject param = new JSONObject();

        // 会员
        param.put("cid","1".equals(media) ? "0" : order.getConsumers_id());
        param.put("trans_type","1".equals(order.getInvoice_type()) ? "01" : "02");
        param.put("trans_no",trans_no);
        // This assumes at least one sell detail exists. An empty detail list throws here.
        param.put("corp_id",order.getSell_details().get(0).getMana_unit());
        param.put("bu_id",order.getMarket());
        param.put("term_id",order.getTerm_no());
        param.put("term_operator",StringUtils.isEmpty(order.getTerm_operator()) ? order.getConsumers_id() : order.getTerm_operator());
        param.put("inv_no",order.getTerm_invoiceno());
        param.put("order_no",order.getBillno());
        param.put("order_ought_total",order.getOught_total());
        param.put("order_ought_discount",order.getOught_discount());
        param.put("order_ought_pay",order.getOught_pay());
        param.put("occur_date",datefmt.format(order.getSale_date()));
        param.put("group_id", coprule.getPay_type());
        param.put("type_id",coprule.getCop_type());
        param.put("paycode",coprule.getPay_code());
        param.put("amount",je);
        param.put("media",media);
        // With no usable account, the entry is sent as points or cash coupons under account "0",
        // with a face value of 0.
        if(isValidAccount(account))
        {
            param.put("accnt_no",account);
            param.put("face_value",je);
        }
        else
        {
         // 积分，现金券
            param.put("accnt_no","0");
            param.put("face_value",0);
        }
        
        // 考虑下发现金券时，根据系统参数配置特殊处理。视同线上劵下发,accnt_no置0,发放渠道标识置2
        // 1、accnt_no置0 2、media置2
        if(isValidAccount(account) && CouponUseBase.isPaperBalanceCoupon(account,getCalcConfig()))
        {
            param.put("accnt_no","0");
            param.put("cid", account);
            param.put("media","2");
        }
        param.put("getevtscd",coprule.getEvt_scd());
        param.put("getevtid",coprule.getEvt_id());
        param.put("getruleid",coprule.getPolicy_id());
        param.put("evt_scd",coprule.getGain_use_evt_scd());
        param.put("evt_id", coprule.getGain_use_evt_id());
        param.put("use_scope", coprule.getGain_use_scope());
        param.put("work_no", StringUtils.isEmpty(order.getWork_no()) ? order.getBillno() : order.getWork_no());
        param.put("occur_billid", StringUtils.isEmpty(order.getWork_billid()) ? order.getInvoice_type() : order.getWork_billid());
        Map<String,String> datemap = GainCouponPolicy.calcCouponValidityDate(order,coprule);
        param.put("min_date",datemap.get("eff_date"));
        param.put("max_date",datemap.get("exp_date"));
        // An issue date is only set when an effective date exists. Later branches may clear it
        // again.
        if(!StringUtils.isEmpty(param.get("min_date")))
        {
            param.put("issue_date",datefmt.format(order.getSale_date()));
        }
        else
        {
        	param.put("issue_date","");
        }
        // 激活天数
        param.put("delay_days",coprule.getGain_days());
        
        // 参数配置有效设置
        param.put("validity_mode",coprule.getValidity_mode());
        param.put("validity_days",coprule.getValidity_days());
        param.put("gain_time_type",coprule.getGain_time_type());

        // Orders that are not cash-on-delivery, and have no forced activation, use activation on
        // consumption when any positive online payment (ZXZF) is present.
        if(!"Y".equalsIgnoreCase(order.getCodpay()) && !"Y".equalsIgnoreCase(getCalcConfig().getGainneedactive()))
        {
            if (order.getSell_payments() != null)
            {
                for(OrderSellPayBean pay : order.getSell_payments())
                {
                    if("ZXZF".equalsIgnoreCase(pay.getPaytype()) && pay.getMoney() > 0d)
                    {
                        // 在线支付的,设置消费激活
                        param.put("gain_time_type","2");
                        param.put("issue_date", "");
                        break;
                    }
                }
            }
        }
        else
        {
            // 货到付款的劵在签收激活
            if(StringUtils.isEmpty(param.get("min_date"))) param.put("delay_days",-1);
            // 设置订单签收激活
            param.put("gain_time_type","1");
            param.put("issue_date", "");


        }

        // 设置返利状态
        param.put("isrebate",coprule.getPot_isrebate());
        // 设置积分过期转换模式
        param.put("expire_mode",coprule.getPot_expiremode());
        
        param.put("op", "01"); 
        
        return param;
    }

    /**
     * 先按订单冲正已下发的账户数据，再重新下发账户变更（积分可走扩展积分服务）
     * @param order 订单对象
     * @param calc_out 促销返回信息对象,可为空
     * @param array 账户变更json数组对象
     * @param gaingroups 冲正的账户类型
     * @return
     * @throws Exception
     */
    protected boolean gainCoupon(OrderMainBean order,CalcOutputBean calc_out,JSONArray array,String[] gaingroups) throws Exception
    {
        String offline = "OFFLINE";
        // An OFFLINE member with a card number is authenticated again by card before anything is
        // posted. A failed lookup throws, and no reversal is done.
        if(offline.equalsIgnoreCase(order.getConsumers_id()) && !StringUtils.isEmpty(order.getConsumers_cardno()))
        {
            // 线下会员按卡号重新认证
            order.setConsumers_data(null);
            order.setConsumers_type(null);
            Map<String,Object> cons_data = doSearchConsumer(order);
            if(cons_data == null)
            {
                throw new ServiceException("50000","[{0}]订单会员信息[{1}]认证失败!",new Object[]{order.getBillno(),order.getConsumers_cardno()});
            }
            order.setConsumers_data(cons_data);
        }

        // 去掉VALIDAMT类型，去掉后为空则无需处理
        boolean remove = false;
        for(int i = 0; array != null && i < array.size(); i++)
        {
            remove = true;
            if("VALIDAMT".equalsIgnoreCase(array.getJSONObject(i).getString("group_id")))
            {
                array.remove(i);
                i--;
            }
        }
        // A non-null array marks "remove" even when it held nothing, so an array that was empty on
        // entry also returns here before any reversal. A null array skips this return and still
        // reverses by order.
        if(remove && array.size() <= 0) return true;

        // 按订单冲正
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject param = new JSONObject();
        param.put("channel_id",order.getChannel());
        param.put("order_no",order.getBillno());
        param.put("occur_date",datefmt.format(order.getSale_date()));
        param.put("cid",order.getConsumers_id());
        param.put("invoice_type",order.getInvoice_type());
        param.put("corp_id",order.getSell_details() != null && order.getSell_details().size() > 0 ? order.getSell_details().get(0).getMana_unit() : order.getMana_unit());
        param.put("market",order.getMarket());
        if(!StringUtils.isEmpty(order.getTerm_operator())) param.put("user_id",order.getTerm_operator());
        if(!StringUtils.isEmpty(order.getOrder_transid())) param.put("trans_id",order.getOrder_transid());
        param.put("op","01");
        param.put("memo","只冲正订单返利OP");
        if(gaingroups != null && gaingroups.length > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < gaingroups.length; i++)
            {
                sb.append(gaingroups[i] + ",");
            }
            // This drops the trailing comma. For example, {"01","02"} becomes "01,02".
            sb.setLength(sb.length() - 1);
            param.put("group_id",sb.toString());
        }
        String reverseparamstr = param.toJSONString();
        getLogger().info(RestserviceEvent.OCM_ACCNT.ORDERREVERSE.getKey() + ": " + reverseparamstr);
        if(calc_out != null) calc_out.addPopLose("返券冲正数据:{0}",reverseparamstr);
        // The reversal runs before the new changes are posted, so a recalculated order replaces
        // what was issued earlier instead of adding to it. Any group left out of gaingroups is not
        // reversed.
        AccntAccessImpl.getInstance().reversebyorder(order.getEnt_id(),reverseparamstr);

        // 线下会员替换为认证后的会员,并重新生成事务号
        for(int i = 0; array != null && i < array.size(); i++)
        {
            if(offline.equalsIgnoreCase(array.getJSONObject(i).getString("cid")))
            {
                if(StringUtils.isEmpty(order.getConsumers_cardno()))
                {
                    // An OFFLINE entry with no card number cannot be tied to a member, so it is
                    // dropped and nothing is issued for it.
                    array.remove(i);
                    i--;
                    continue;
                }
                array.getJSONObject(i).put("cid",order.getConsumers_id());
            }
            // Every entry gets a fresh trans_no after the reversal, so a resend is not matched to
            // the transaction that was just reversed. The loop below that maps returned accounts
            // also relies on these new numbers.
            array.getJSONObject(i).put("trans_no",UniqueID.getUniqueID());
        }

        // 配置了积分服务时,积分走积分服务
        if(!StringUtils.isEmpty(getCalcConfig().getPointService()))
        {
            JSONArray pointarray = null;
            for(int i = 0; array != null && i < array.size(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                if("01".equals(json.get("group_id")))
                {
                    if(pointarray == null) pointarray = new JSONArray();
                    pointarray.add(json);
                    // Point entries (group "01") are moved out of the array so they are not posted
                    // to the account center a second time.
                    array.remove(i);
                    i--;
                }
            }
            if(pointarray != null && pointarray.size() > 0)
            {
                ExtPointService svr = (ExtPointService) SpringBeanFactory.getBean(getCalcConfig().getPointService(),ExtPointService.class);
                // Points sent to the extension service get their own order reversal, built from
                // the same parameters as the account-center reversal above.
                svr.orderreverse(getCalcConfig().getPointService(),order,JSON.parseObject(reverseparamstr));
                svr.change(getCalcConfig().getPointService(),order,pointarray);
            }
        }

        // 账户变更
        if(array != null && array.size() > 0)
        {
            JSONObject json = new JSONObject();
            if(!StringUtils.isEmpty(order.getOrder_transid())) json.put("trans_id",order.getOrder_transid());
            json.put("channel_id",order.getChannel());
            json.put("cust_accnt_changes",array);
            String paramstr = json.toJSONString();
            getLogger().info(RestserviceEvent.OCM_ACCNT.CHANGE.getKey() + ": " + paramstr);
            if(calc_out != null) calc_out.addPopLose("账户增减数据:{0}",paramstr);
            ServiceResponse response1 = AccntAccessImpl.getInstance().change(order.getEnt_id(),paramstr);
            Object obj = response1.getData();
            if(obj != null && obj instanceof JSONArray)
            {
                // 用账户中心返回的账号替换原账号
                List<CalcOutputCouponGainBean> gain_out = calc_out != null ? calc_out.getCoupon_gain() : null;
                JSONArray oldarray = array;
                // From this point the local array refers to the response. The caller's array
                // object is still the one that was sent.
                array = (JSONArray) obj;
                for(int i = 0; i < array.size(); i++)
                {
                    json = array.getJSONObject(i);
                    if(json != null && json.containsKey("accnt_no") && isValidAccount(json.getString("accnt_no")))
                    {
                        String newno = json.getString("accnt_no");
                        String oldno = null;
                        if(json.containsKey("trans_no") || json.containsKey("transno"))
                        {
                            // Returned rows are paired with sent rows by trans_no, or by "transno"
                            // when that key is used. Rows without either are paired by position,
                            // which only works if the response keeps the request order.
                            String retno = json.containsKey("trans_no") ? json.getString("trans_no") : json.getString("transno");
                            for(int j = 0; j < oldarray.size(); j++)
                            {
                                if(retno.equalsIgnoreCase(oldarray.getJSONObject(j).getString("trans_no")))
                                {
                                    oldno = oldarray.getJSONObject(j).getString("accnt_no");
                                    break;
                                }
                            }
                        }
                        else if(i < oldarray.size())
                        {
                            oldno = oldarray.getJSONObject(i).getString("accnt_no");
                        }
                        if(!StringUtils.isEmpty(oldno))
                        {
                            if(gain_out != null)
                            {
                                for(CalcOutputCouponGainBean go : gain_out)
                                {
                                    // Every output coupon and every detail allotment that still
                                    // carries the old account number is switched to the account
                                    // number the account center returned.
                                    if(oldno.equalsIgnoreCase(go.getAccount())) go.setAccount(newno);
                                }
                            }
                            for(OrderSellDetailBean sell : order.getSell_details())
                            {
                                List<OrderCopGainAllotBean> allots = sell.getCoupon_gains();
                                if(allots == null) continue;
                                for(OrderCopGainAllotBean allot : allots)
                                {
                                    if(oldno.equalsIgnoreCase(allot.getCoupon_account())) allot.setCoupon_account(newno);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /****
     * 按传入的订单重新计算促销
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    public ServiceResponse recalc(ServiceSession session, JSONObject jsonparam) throws Exception 
    {
        try
        {
            if(session == null)
            {
                return ServiceResponse.buildFailure(session,"50001"); 
            }
            if(StringUtils.isEmpty(jsonparam))
            {
                return ServiceResponse.buildFailure(session,"50003"); 
            }
            String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
            String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

            // A non-empty calc_mode takes priority over calc_billid.
            if(!StringUtils.isEmpty(calc_mode)) calc_billid = calc_mode;
             
            // 构建计算订单bean对象
            OrderMainBean ordermain = null;
            if(jsonparam.containsKey("bill_detail"))
            {
                ordermain= (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
            }
            else
            {
                ordermain = (OrderMainBean)StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
            }
            // 设置企业编码
            ordermain.setEnt_id(session.getEnt_id());

            ServiceResponse response = ServiceResponse.buildSuccess(null);
            // The order is always recalculated in "RECALC" mode. Any ServiceException is returned
            // as a failure response rather than thrown.
            CalcOutputBean out = doCalc("RECALC",calc_billid,ordermain,response);
            response.setData(out.pushPopLose(response));
            
            return response;
        }
        catch(ServiceException ex)
        {
            getLogger().error(ex.getMessage(),ex);
    		return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
        }
    }
}
