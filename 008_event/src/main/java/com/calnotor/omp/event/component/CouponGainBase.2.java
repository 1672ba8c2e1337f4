package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderAdditionalBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderAdapterService;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl {

   //是否纯异步
   boolean pureAsync = true;
   ServiceSession ss;

   /**
    * Entry point for gain calculation. calc_mode and calc_billid together choose the path: storage
    * commands, exchange handling, manual recalc commands, or the normal save-then-gain flow. A
    * null return means a storage command was run, not a calculation.
    */
   public CalcOutputBean doCalc(String calc_mode, String calc_billid, OrderMainBean order, ServiceResponse response) throws Exception {

      //同步模式
      if (order != null && "SYNC".equals(calc_billid)) {
         if ("DELETE".equals(calc_mode)) {
            OrderSaveImpl.getInstance().deleteOrder(order.getEnt_id(), order.getBillno(), order.getMarket());
            return null;
         } else if ("SAVE".equals(calc_mode)) {
            order.setActive_status("S");
            OrderSaveImpl.getInstance().saveOrder(order, false);
            //检查延迟返利
            checkAllowAsyncBackAccnt(order);
            return null;
         } else if ("VERSION".equals(calc_mode)) {
            OrderSaveImpl.getInstance().saveSystemVersion(order);
            return null;
         } else if ("SAVECANCEL".equals(calc_mode)) {
            CancelOrderBean ord = new CancelOrderBean();
            ord.setBillno(order.getBillno());
            ord.setEnt_id(order.getEnt_id());
            ord.setType(order.getInvoice_type());
            ord.setMarket(order.getMarket());
            OrderSaveImpl.getInstance().takeOrderCancel(ord);
         }
         return null;
      }

      //兑换单
      if (order != null && !StringUtils.isEmpty(order.getExchange_salebillno()) && !"EXCHANGE_BACK".equalsIgnoreCase(order.getReceive_address())) {
         return doExchange(calc_mode, calc_billid, order, response);
      }

      //公共参数
      CalcOutputBean output = new CalcOutputBean();
      output.setCalc_scene("GAIN");
      boolean recalcerr=false;
      boolean existcalc=false;
      long start_time = System.currentTimeMillis();
      boolean asyncgain = false;
      OrderMainBean calc_order=null;
      OrderSaveService ordersave = OrderSaveImpl.getInstance();

      //手工重算
      if ("RECALC".equals(calc_mode)) {

         //标识重算
         recalcerr = true;

         //重算模式
         if (!StringUtils.isEmpty(calc_billid)) {
            // In RECALC the real sub-mode travels in calc_billid. It is moved into calc_mode and
            // calc_billid is cleared, so every output built after this carries a null calc_billid.
            calc_mode = calc_billid;
            calc_billid = null;
         }

         //重新发送服务订单
         if (calc_mode.startsWith("SEND") && ("ALL".equalsIgnoreCase(order.getBillno()) || "COUNT".equalsIgnoreCase(order.getBillno()))) {
            try {
               if ( order.getSale_date() != null){
                  ((OrderSaveImpl)ordersave).switchDateOrderDB(new SimpleDateFormat("yyyyMMdd").format(order.getSale_date()));
               } else {
                  //恢复历史库
                  ((OrderSaveImpl)ordersave).switchDateOrderDB(null);
               }
               //重发
               if ("ALL".equalsIgnoreCase(order.getBillno())) {
                  //默认20分钟
                  int limit = 20;
                  //参数：SEND|分钟|渠道
                  String[] ss = calc_mode.split("\\|");
                  // The mode is split on "|". For example "SEND|30|X" gives limit 30 and backup
                  // service "X". A plain "SEND" keeps the 20-minute default and clears any backup
                  // service set by an earlier call. A non-numeric minute part makes parseInt
                  // throw.
                  if (ss != null && ss.length > 1) {
                     limit = Integer.parseInt(ss[1]);
                  }
                  if (ss != null && ss.length > 2) {
                     //设置专门渠道
                     EventRuleUtils.getRuleUtils().setBackupService(ss[2]);
                  } else{
                     //释放专属设置
                     EventRuleUtils.getRuleUtils().setBackupService(null);
                  }

                  //重发N分钟前未发送的服务订单
                  List<Map<String, Object>> bills = ((OrderSaveImpl)ordersave).sendAllOrder(limit, true, null);
                  if (bills != null && bills.size() > 0) {
                     output.setCalc_result(JSON.toJSONString(bills));
                  } else {
                     output.setCalc_result("");
                  }
               } else if ("COUNT".equalsIgnoreCase(order.getBillno())) {
                  //检查当前环境内未发送的服务订单
                  OrderAdapterService orderadapter = OrderSaveImpl.getAdapterInstance();
                  // The count reports how many rows SearchNoSendOrder returns when asked for up to
                  // 9999.
                  List<Map<String, Object>> bills = orderadapter.SearchNoSendOrder(9999, true);
                  if (bills != null && bills.size() > 0) {
                     output.setCalc_result(String.valueOf(bills.size()));
                  } else {
                     output.setCalc_result("0");
                  }
               } else {
                  output.setCalc_result("invalid");
               }
            } finally {
               // The dated order DB is only switched when sale_date is set, so only then does it
               // need switching back. Without sale_date the code already switched to null above.
               if ( order.getSale_date() != null){
               //恢复历史库
               ((OrderSaveImpl)ordersave).switchDateOrderDB(null);
               }
            }
            return output;
         }

         //指定订单
         calc_order = loadGainOrder(order, calc_mode, output);
         if (response != null) response.addElapsed("\u8ba2\u5355\u8f7d\u5165\u8017\u65f6", start_time, System.currentTimeMillis());
         start_time = System.currentTimeMillis();

         //指定模式
         if ("SIMPLE".equalsIgnoreCase(calc_mode)) {

            //只返回最简单的订单
            output.setCalc_billid(calc_billid);
            // SIMPLE strips payments, additional rows, statuses and per-item allotments to give a
            // minimal order. This acts on the loaded copy only; nothing here is saved.
            calc_order.setSell_payments(null);
            calc_order.setSell_additional(null);
            calc_order.setSend_status(null);
            calc_order.setInvoice_status(null);
            calc_order.setKeyno(null);
            for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
               sellitem.setPop_details(null);
               sellitem.setCoupon_gains(null);
               sellitem.setCoupon_uses(null);
               sellitem.setSale_date(null);
               sellitem.setSale_market(null);
            }
            output.setBill_detail(calc_order.clearCalcCacheData());
            return output;

         } else if ("LOAD".equalsIgnoreCase(calc_mode)) {

            //只返回数据库最新的订单
            output.setCalc_billid(calc_billid);
            output.setBill_detail(calc_order.clearCalcCacheData());
            return output;

         } else if ("CLEAN".equalsIgnoreCase(calc_mode)) {

            //清除指定订单缓存
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
            output.setCalc_result("[" + calc_order.getBillno() + "] clean success");
            return output;

         } else if ("SEND".equalsIgnoreCase(calc_mode)) {

            //重新发送订单，已经发送后不会再发送
            if ("N".equalsIgnoreCase(calc_order.getInvoice_status()) || !"N".equalsIgnoreCase(calc_order.getSend_status())) {
               if ("N".equalsIgnoreCase(calc_order.getInvoice_status())) {
                  output.setCalc_result("[" + calc_order.getBillno() + "] send after gain");
               } else {
                  output.setCalc_result("[" + calc_order.getBillno() + "] already send");
               }
            } else {
               ((OrderSaveImpl)ordersave).sendOrder(calc_order);
               output.setCalc_result("[" + calc_order.getBillno() + "] send success");
            }
            return output;
         }

      } else {

         //计算保存订单
         calc_order = saveGainOrder(order, calc_mode, calc_billid, output);

         //散单/结算单/试算模式
         if ("GAIN".equalsIgnoreCase(calc_order.getHaveprocess())) {
            //散单后计算则转换成试算模式
            calc_mode = "PRE";
            existcalc = true;
         } else if (StringUtils.isEmpty(calc_billid)) {
            //试算模式
            calc_mode = "PRE";
            // With no calc_billid this is a trial run. Stale scene data for the bill is cleared
            // first so the trial starts clean.
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
         } else {
            //结算单
            asyncgain = true;
         }
         if (response != null) response.addElapsed("\u8ba2\u5355\u4fdd\u5b58\u8017\u65f6", start_time, System.currentTimeMillis());
         start_time = System.currentTimeMillis();
      }

      //指定要处理的类型组，不指定则全部处理
      String[] gaingroups = null;
      // COUPON limits posting to group "02" and POINT to groups "01", "04" and "06". Any other
      // mode leaves gaingroups null, which means all groups.
      if ("COUPON".equalsIgnoreCase(calc_mode)) {
         gaingroups = new String[] {"02"};
      } else if ("POINT".equalsIgnoreCase(calc_mode)) {
         gaingroups = new String[] {"01", "04", "06"};
      }

      //开始计算
      boolean accnt_ok = false;
      boolean throwGain = false;
      try {

         //兑换单只返利
         if (("4".equalsIgnoreCase(calc_order.getInvoice_type()) && StringUtils.isEmpty(calc_order.getOriginal_billno())) && "PRE".equalsIgnoreCase(calc_mode) && !recalcerr) {

            //计算返券
            calcGain(calc_order, output);
            if (response != null) response.addElapsed("\u8fd4\u5238\u8ba1\u7b97\u8017\u65f6", start_time, System.currentTimeMillis());
            start_time = System.currentTimeMillis();

            SaleReturnImpl salereturn = (SaleReturnImpl)SpringBeanFactory.getBean("calnotor.omp.event.salereturn", SaleReturnImpl.class);
            //添加剩余退款支付记录
            if (calc_order.getSell_payments() == null) calc_order.setSell_payments(new ArrayList<>());
            OrderSellPayBean pay = new OrderSellPayBean();
            pay.setFlag("2");
            pay.setPaytype("SYTK");
            pay.setPaycode("SYTK");
            pay.setPayname("\u5269\u4f59\u9000\u6b3e");
            pay.setRate(1.0);
            pay.setAmount(calc_order.getRemain_pay());
            pay.setMoney(calc_order.getRemain_pay());
            pay.setRemain_charge(pay.getMoney());
            // The row number is set to the list size before adding. The new payment's rowno
            // therefore equals its index in the list.
            pay.setRowno(calc_order.getSell_payments().size());
            calc_order.getSell_payments().add(pay);
            //调整返券
            salereturn.calcBackFQKH(calc_order, output, null, false, calc_order, null, calc_order.getSell_payments(), null);
         } else if (CouponUseImpl.getInstance().isOnlyPointKH(calc_order)) {
            //只需要进行退券操作
            if (!"PRE".equalsIgnoreCase(calc_mode)) {
               if (asyncgain) {
                  //异步退款
                  accnt_ok=false;
                  CouponGainImpl run = new CouponGainImpl();
                  // The background thread gets a clone of the order and the current session. The
                  // session is read here because the new thread does not inherit it.
                  run.setGainorder(calc_order.clone());
                  run.setGainarray(null);
                  run.setCalcConfig(getCalcConfig());
                  run.setSs((ServiceSession) ServiceRestReflect.getLocale().get());
                  Thread t = new Thread(run);
                  t.start();
               } else {
                  //同步退款
                  try {
                     CouponUseImpl.getInstance().doReverse(calc_order, null);
                     CouponUseImpl.getInstance().doConsume(null, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(), "0", calc_order.getSell_payments(), calc_order);
                     accnt_ok=true;
                     //更新标志
                     Map<String,Object> flds=new HashMap<String, Object>();
                     // Cash-on-delivery orders ("R") move to status "S" after reversal. All others
                     // move to "Y".
                     if ("R".equalsIgnoreCase(calc_order.getCodpay())) {
                        flds.put("invoice_status", "S");
                     } else {
                        flds.put("invoice_status", "Y");
                     }
                     OrderSaveImpl.getInstance().updateOrderFields(calc_order.getEnt_id(), calc_order.getBillno(), flds);
                  } catch (Throwable ex) {
                     accnt_ok=false;
                     // Failures are rethrown only for a non-trial manual recalc. Otherwise the
                     // reversal failure is dropped and accnt_ok stays false.
                     if (recalcerr && !"PRE".equalsIgnoreCase(calc_mode)) {
                        throw ex;
                     }
                  }
               }
            }
         } else if (needCalcGain(calc_order)) {

            String accnt_err = null;
            JSONArray array = null;
            boolean needcalc = true;
            boolean needUpdateGainAllot = false;

            //异步返利
            if (pureAsync && !"PRE".equalsIgnoreCase(calc_mode)) {
               if (recalcerr) {
                  // In a recalc, rebates already recorded as GAIN rows in sell_additional are
                  // reused from their JSON memo instead of being recomputed.
                  if (calc_order.getSell_additional() != null && calc_order.getSell_additional().size() > 0) {
                     for (OrderAdditionalBean selladd : calc_order.getSell_additional()) {
                        if ("GAIN".equalsIgnoreCase(selladd.getAddkey())) {
                           if (array == null) {
                              array = new JSONArray();
                           }
                           array.add(JSONObject.parseObject(selladd.getMemo()));
                        }
                     }

                     //已记录的返利信息
                     if (array != null) {

                        //不重算返利
                        output.setCoupon_gain(null);
                        needcalc = false;

                        //指定离线返利重新计算
                        if ("E".equalsIgnoreCase(calc_order.getInvoice_status()) && StringUtils.isEmpty(calc_order.getConsumers_id())) {
                           if ("OFFLINE".equalsIgnoreCase(calc_order.getReceive_person())) {

                              //重新分配
                              needUpdateGainAllot = true;

                              //离线返利
                              for(int i=0;i<array.size(); i++) {
                                 if ("OFFLINE".equalsIgnoreCase(array.getJSONObject(i).getString("cid"))) {

                                    //剔除离线返利
                                    array.remove(i);
                                    // Step the index back after a removal so the element that
                                    // shifted into slot i is not skipped.
                                    i--;
                                 }
                              }

                              for(OrderSellDetailBean sell:calc_order.getSell_details()){
                                 List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
                                 for(int i=0; gains != null && i<gains.size(); i++){
                                    OrderCopGainAllotBean g = gains.get(i);

                                    // Allotments missing a group, type or account cannot be
                                    // matched against the rebate list, so they are kept unchanged.
                                    if(StringUtils.isEmpty(g.getCoupon_group()) || StringUtils.isEmpty(g.getCoupon_type())
                                            || StringUtils.isEmpty(g.getCoupon_account()) ){
                                       continue;
                                    }

                                    boolean exist = false;
                                    for(int j=0; j<array.size(); j++){
                                       JSONObject j2 = array.getJSONObject(j);

                                       if( g.getCoupon_group().equalsIgnoreCase(j2.getString("group_id"))
                                               && g.getCoupon_type().equalsIgnoreCase(j2.getString("type_id"))
                                               && g.getCoupon_account().equalsIgnoreCase(j2.getString("accnt_no")) ){

                                          exist = true;
                                          break;
                                       }
                                    }

                                    // Any allotment whose group, type and account match no
                                    // remaining rebate entry is removed. This keeps the saved
                                    // allotment consistent with the array that will be posted.
                                    if( !exist ){
                                       gains.remove(i);//移除不在返利列表中的分摊
                                       i--;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               } else {

                  //检查使用券
                  if ("4".equalsIgnoreCase(calc_order.getInvoice_type()) && StringUtils.isEmpty(calc_order.getOriginal_billno()) && calc_order.getGainslist() != null && calc_order.getGainslist().size() > 0) {
                     List<OrderSellPayBean> pays = calc_order.getSell_payments();
                     if (pays != null) {
                        for (EventCalcGain gain : calc_order.getGainslist()) {
                           EvtResultCouponBean coprule = gain.getCoprule();
                           for (OrderSellPayBean pay : pays) {
                              //如果是兑换券 就抵冲兑换券的金额
                              if ("0666".equals(pay.getPaycode()) && !StringUtils.isEmpty(pay.getCoupon_group()) && pay.getCoupon_group().equals(coprule.getPay_type()) && !StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equals(coprule.getCop_type())) {
                                 //返回结果集-  使用券后的 返利金额
                                 gain.setGainje(PrecisionUtils.doubleConvert(gain.getGainje() - pay.getAmount()));
                                 break;
                              }
                           }
                        }
                     }
                  }


                  //生成返券
                  output.setCoupon_gain(null);
                  array = buildGainCoupon(calc_order, output );
                  needcalc = false;
               }
            }


            //计算过程
            if ("PRE".equalsIgnoreCase(calc_mode) || needcalc) {

               // A trial on an already-processed order waits for the background gain to finish,
               // polling every 500 ms. The number of polls is gaintime/500 using integer division.
               // For example, gaintime 3000 gives 6, so about 5 sleeps happen before giving up
               // with throwGain set. If gaintime is 0 or less, it fails on the first busy check
               // without throwGain.
               if (pureAsync && "PRE".equalsIgnoreCase(calc_mode) && existcalc) {

                  //检查后台返利结果
                  int count = 0;
                  while (true) {
                     //等待后台返利完成
                     Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
                     Object gainfinish = OrderSceneUtils.getGainFinish(calc_order.getBillno());
                     if (!StringUtils.isEmpty(flag) && StringUtils.isEmpty(gainfinish)) {
                        int gaintime = getCalcConfig().getGaintime();
                        if (gaintime > 0) {
                           int once = 500;
                           int size = (int)PrecisionUtils.doubleConvert(gaintime / once, 0, 0);
                           if (++count < size) {
                              Thread.sleep(once);
                              continue;
                           }
                           throwGain = true;
                        }
                        throw new ServiceException("10000", "[{0}]\u8ba2\u5355\u8fd4\u5229\u8fdb\u7a0b\u672a\u7ed3\u675f,\u8bf7\u7a0d\u540e\u91cd\u8bd5!", new Object[] { calc_order.getBillno(), flag });
                     }

                     //读取最新订单数据计算
                     Object obj = getOrderCacheData(calc_billid,null);
                     if (obj == null) {
                        throw new ServiceException("88888", "[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5b58\u5728!", new Object[] { calc_billid });
                     }
                     calc_order=(OrderMainBean)obj;
                     break;
                  }
               } else {

                  //计算返券
                  calcGain(calc_order, output);
                  if (response != null) response.addElapsed("\u8fd4\u5238\u8ba1\u7b97\u8017\u65f6", start_time, System.currentTimeMillis());
                  start_time = System.currentTimeMillis();

                  //限量检查
                  OrderMainBean ord = checkGainLimit(calc_order, calc_mode);
                  if (ord != null) {

                     //使用限量检查后的订单
                     calc_order = ord;
                     if (response != null) response.addElapsed("\u9650\u91cf\u68c0\u67e5\u8017\u65f6", start_time, System.currentTimeMillis());
                     start_time = System.currentTimeMillis();
                  }
               }

               array = buildGainCoupon(calc_order, output);
            }

            //单独计算试算
            if ("PRE".equalsIgnoreCase(calc_mode)) {

               //试算不记账
               array = null;
               accnt_ok = false;
               accnt_err = (existcalc ? ";\u7a0d\u540e\u81f3\u4f1a\u5458\u4e2d\u5fc3\u67e5\u8be2!" : ";\u8bd5\u7b97\u4e0d\u8bb0\u5165\u4f1a\u5458\u8d26\u6237!");
            } else if (asyncgain) {

               //异步返利
               accnt_ok = false;
               accnt_err = null;
               CouponGainImpl run = new CouponGainImpl();
               run.setGainorder( calc_order );
               run.setGainarray( array );
               //控制重算处理
               run.setGainmode( ( needcalc || needUpdateGainAllot) ) ;
               run.setCalcConfig(getCalcConfig());
               run.setSs( (ServiceSession) ServiceRestReflect.getLocale().get());
               Thread t = new Thread( run );
               t.start();

            } else {

               //同步返利
               try {

                  //开始返利
                  start_time = System.currentTimeMillis();
                  accnt_ok = gainCoupon(calc_order, output, array, gaingroups);
                  if (response != null) response.addElapsed("\u8fd4\u5229\u5230\u8d26\u8017\u65f6", start_time, System.currentTimeMillis());
                  start_time = System.currentTimeMillis();

               } catch (Throwable ex) {

                  accnt_ok = false;
                  // Only a non-trial manual recalc propagates a posting failure. Other callers get
                  // the error text appended to each gain description.
                  if (recalcerr && !"PRE".equalsIgnoreCase(calc_mode)) {
                     throw ex;
                  }
                  accnt_err = MessageSourceHelper.formatMessage(";\u8d26\u6237\u8fd4\u5229\u5931\u8d25(\u8017\u65f6{0}ms):{1},\u8bf7\u7a0d\u540e\u81f3\u4f1a\u5458\u4e2d\u5fc3\u67e5\u8be2!", new Object[] { (System.currentTimeMillis() - start_time), ex.getMessage() });
               }
            }

            //返利描述追加说明
            if (!StringUtils.isEmpty(accnt_err)) {
               List<CalcOutputCouponGainBean> gain_out = output.getCoupon_gain();
               if (gain_out != null && gain_out.size() > 0) {
                  //在最后的返利描述增加说明
                  for (CalcOutputCouponGainBean gain : gain_out) {
                     StringBuffer msg = new StringBuffer();
                     if (!StringUtils.isEmpty(gain.getDescribe())) msg.append(gain.getDescribe());
                     msg = msg.append(accnt_err);
                     gain.setDescribe(msg.toString());
                  }
               }
            }

            //状态更新
            if (accnt_ok) {
               // The status only moves forward, from empty or a no-gain state to "Y". Any other
               // existing status is left as it is.
               if (StringUtils.isEmpty(calc_order.getInvoice_status()) || isOrderStatusNoGain(calc_order.getInvoice_status())) {
                  //未返利状态改为已返利
                  calc_order.setInvoice_status("Y");
               }
               // When rebates were reused unchanged, only the status is written. When they were
               // recalculated or trimmed, the full allotment is saved.
               if (!needcalc && !needUpdateGainAllot) {
                  //更新返利状态
                  ordersave.updateGainStatus(calc_order);
               } else {
                  //保存返利分摊结果
                  ordersave.updateGainAllot(calc_order, gaingroups);
               }

               if (response != null) response.addElapsed("\u66f4\u65b0\u8ba2\u5355\u8017\u65f6", start_time, System.currentTimeMillis());
               start_time = System.currentTimeMillis();
            }
         } else {

            //不需要处理订单
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
         }
      } catch (Throwable ex) {

         getLogger().error(ex.getMessage(), ex);

         //返回记录账户失败信息
         if (accnt_ok) {
            //回滚返利
            try {
               gainCoupon(calc_order, output, null, gaingroups);
            } catch (Throwable ex2) {
            }
         }

         // The checks run in this order: a manual recalc failure, then a fresh trial failure, then
         // a background wait timeout all throw. Any other failure is returned as a message saying
         // the order is saved and the rebate will arrive later.
         if (recalcerr && !"PRE".equalsIgnoreCase(calc_mode)) {
            throw new ServiceException("50000", "[{0}]\u8ba2\u5355\u8ba1\u7b97\u8fd4\u5229\u5931\u8d25:{1}", new Object[] { calc_order.getBillno(), ex.getMessage() });
         }

         if (!existcalc && "PRE".equalsIgnoreCase(calc_mode)) {
            throw new ServiceException("50000", "[{0}]\u8ba2\u5355\u8bd5\u7b97\u8fd4\u5229\u5931\u8d25:{1}", new Object[] { calc_order.getBillno(), ex.getMessage() });
         }

         //后台返利失败
         if (throwGain) {
            throw new ServiceException("50006", ex.getMessage(), new Object[0]);
         }

         //加入异常到返回的信息
         String accnt_err = MessageSourceHelper.formatMessage(";[{0}]\u8ba2\u5355\u5df2\u4fdd\u5b58,\u8fd4\u5229\u7a0d\u540e\u81ea\u52a8\u5230\u8d26,\u8bf7\u81f3\u4f1a\u5458\u4e2d\u5fc3\u67e5\u8be2:{1}", new Object[] { calc_order.getBillno(), ex.getMessage() });
         List<CalcOutputCouponGainBean> gain_out = output.getCoupon_gain();
         if (gain_out != null && gain_out.size() > 0) {
            //在最后的返利描述增加说明
            for (CalcOutputCouponGainBean gain : gain_out) {
               StringBuffer msg = new StringBuffer();
               if (!StringUtils.isEmpty(gain.getDescribe())) msg.append(gain.getDescribe());
               msg = msg.append(accnt_err);
               gain.setDescribe(msg.toString());
            }
         } else {
            //所有的返利都失败(需要手工查询)
            gain_out = new ArrayList<>();
            output.setCoupon_gain(gain_out);
            CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
            gain.setDescribe(accnt_err);
            gain_out.add(gain);
         }
      } finally {

         //清除订单场景
         if (!"PRE".equalsIgnoreCase(calc_mode) && !asyncgain) {
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
         }
      }


      //输出的订单
      output.setCalc_billid(calc_billid);
      output.setBill_detail(calc_order.clearCalcCacheData());

      //退货单剔除退款支付及其用券分摊
      if("4".equalsIgnoreCase(output.getBill_detail().getInvoice_type())){
         List<OrderSellPayBean> pays = output.getBill_detail().getSell_payments();

         for(int i=0; pays!=null && i<pays.size(); i++){
            OrderSellPayBean pay = pays.get(i);

            if( ( "3".equals(pay.getFlag()) && pay.getPaycode().equals(pay.getPaytype()) ) //原小票的退款
                  || ( pay.getPaycode().equals(pay.getPaytype()) && "SYTK".equals(pay.getPaycode()) ) ){//剩余金额的退款

               //清除对应的用券分摊
               for(OrderSellDetailBean item:output.getBill_detail().getSell_details()){
                  if(item.getCoupon_uses()==null){continue;}
                  for(int j=0;j<item.getCoupon_uses().size();j++){
                     OrderCopUsesAllotBean use = item.getCoupon_uses().get(j);
                     if( !StringUtils.isEmpty( pay.getRownoid() ) && !StringUtils.isEmpty( use.getRownoid() )  ){
                        if( nvl(use.getRownoid(),String.valueOf(UniqueID.getUniqueID())).equals( nvl(pay.getRownoid(),String.valueOf(UniqueID.getUniqueID())) ) ){
                           item.getCoupon_uses().remove(j);
                           j--;
                        }
                     }else if( use.getPay_rowno() == pay.getRowno() ){
                        item.getCoupon_uses().remove(j);
                        j--;
                     }
                  }
               }

               // A refund payment stays in the output only if it is group "01", the call is a
               // trial, and its paycode differs from its paytype.
               if( !( "01".equals ( pay.getCoupon_group() ) && "PRE".equalsIgnoreCase(calc_mode) && !pay.getPaycode().equals(pay.getPaytype()) ) ){
                  output.getBill_detail().getSell_payments().remove(i);
                  i--;
               }
            }
         }
      }

      //剔除比对信息
      if( null != output.getCoupon_gain() && output.getCoupon_gain().size() > 0 ){
         for(int j=0; j<output.getCoupon_gain().size() ; j++){
            CalcOutputCouponGainBean couponGain = output.getCoupon_gain().get(j);
            // Rows in the "VALIDAMT" group are used only for comparison and are never returned to
            // the caller.
            if(!"VALIDAMT".equalsIgnoreCase(couponGain.getCoupon_group())) continue;
            output.getCoupon_gain().remove(j);
            j--;
         }
      }

      return output;
   }

}
