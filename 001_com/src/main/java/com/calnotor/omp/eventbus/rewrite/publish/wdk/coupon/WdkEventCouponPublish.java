/*
 * Decides whether an event document gets a coupon publish task on this class's channel. isMatch
 * first checks the document's bill type against the enterprise's configured bill-module setting
 * and logs the outcome. It then calls isRuleMatch, which checks the goods scope and the coupon's
 * validity using the account-type head bean fetched through eventService. getTaskType returns the
 * same coupon-split type that WdkEventCouponSplitHandleImpl reports, so both classes name one
 * step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.coupon;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.event.BillAccntTypeHeadBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 优惠券活动发布任务定义
 */
@Component("wdkEventCoupon")
public class WdkEventCouponPublish implements PublishEventTaskFactory<EventDto> {

   @Autowired
   ITxdTestService txdTestService;

   @Autowired
   ITaoXDService taoXDService;

   @Autowired
   IEventService eventService;

   @Override
   public String getPublishChannel() {
      return SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(0L);
   }

   @Override
   public String getDesc() {
      return "淘鲜达商品池活动发布[满减券活动]";
   }

   private Logger log = LoggerFactory.getLogger(WdkEventCouponPublish.class);

   @Override
   public boolean isMatch(EventDto head) {
      // 判断billmoduleid
      String billmoduleid = SysParaWdk.WDK_PARA.COUPON_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
      // The test is a substring check on the configured string, so a bill type matches if it
      // appears anywhere in it; for example, a setting of "1001,1002" accepts bill type "1002".
      if (billmoduleid.contains(head.getEvtMainBean().getBilltype()) == false) {
         if (log.isDebugEnabled()) {
            // This line is only written when debug logging is enabled, so a plain mismatch costs
            // no formatting.
            ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                  "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L,
                  new Object[] { head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid,
                        head.getEvtPolicyBean().getPtype() });
         }
         return false;
      } else {
         ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_MATCHED", "单据[{0}]渠道[{1}]活动[{2}]的匹配成功", 0L,
               new Object[] { head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc() });
      }

      // 商品范围一致性校验
      if (!this.isRuleMatch(head)) {
         return false;
      }

      return true;
   }

   /**
    * Checks run in a fixed order: goods scope for the one policy type, then whether an
    * account-type head exists, then relative validity, then absolute validity. The first check
    * that decides the case returns.
    */
   private boolean isRuleMatch(EventDto head) {
      String ptype = head.getEvtPolicyBean().getPtype();
      System.out.println(ptype);
      // 满减活动商品范围不为全场适用商品范围不为'%',并且也没有门类商品
      if (ptype.equals("97116") && ((head.getEvtScopeItemBeans() == null
            || head.getEvtScopeItemBeans().isEmpty()
            || head.getEvtScopeItemBeans().get(0).getGoods_code() == null
            || !head.getEvtScopeItemBeans().get(0).getGoods_code().equals("%"))
            && !eventService.hasGoodsCode(head))) {
         // Only the first scope item is checked for "%"; an empty scope list is treated like a
         // missing one.
         return false;
      }

      // Without an account-type head there is no validity to check, so such a document is never
      // matched.
      BillAccntTypeHeadBean b = eventService.getBillAccntTypeHeadBean(head);
      if (b == null) {
         return false;
      }
      // 相对有效期
      if (b.getValidity_days() > 0L) {
         // A positive number of relative validity days is accepted without looking at either date.
         return true;
      }

      // 绝对有效期
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      // 优惠券的结束日期大于当前日期
      if (b.getValidity_edate() != null
            && Integer.parseInt(sdf.format(b.getValidity_edate())) >= Integer.parseInt(sdf.format(new Date()))) {
         // Both dates are formatted as yyyyMMdd and compared as integers, so only calendar days
         // count: an end date of today still passes whatever its time of day.
         return true;
      }

      // 优惠券的开始结束日期为空
      if (b.getValidity_sdate() == null && b.getValidity_edate() == null && b.getValidity_days() == 0L) {
         // When no start date, no end date and zero days are set, the coupon is treated as having
         // no validity limit.
         return true;
      }

      // This is reached when the end date is before today, when only a start date is set, or when
      // the days value is negative and no end date is given.
      return false;
   }

   @Override
   public String getTaskType() {
      return SysParaWdk.EVENT_PUBLISH.WDK_COUPON_SPLIT.getStr();
   }

   @Override
   public String getActivityName() {
      return "WDK_COUPON";
   }
}
