/*
 * Creates an item discount activity on the remote marketing API for one event task and records the
 * activity id that comes back. execStep stops if the event's end date has passed. It then builds
 * the request in convertToWdkRequest from taoXDService lookups, the event dates and name, and the
 * first scope item's price mode, and sends it through WdkCall. After checking the result, it
 * stores the id on the task, in the publish-billno store and through txdTestService. createSubTask
 * splits an event into item-level documents, one child task each.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.discount;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountCreateactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountCreateactivityResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 商品直降活动
 */
@Component("wdk.discount.create")
public class WdkEventDiscountCreateHandleImpl extends BaseController implements TaskExecuter {

   @Autowired
   ITxdTestService txdTestService;

   @Autowired
   ITaoXDService taoXDService;

   /**
    * Fills the request from the event's fields and taoXDService helpers. Date parsing can throw
    * ParseException, and execStep wraps that in a RuntimeException. An empty scope item list makes
    * the call to get(0) fail.
    */
   private AlibabaWdkMarketingItemdiscountCreateactivityRequest convertToWdkRequest(EventDto data) throws Exception {
      AlibabaWdkMarketingItemdiscountCreateactivityRequest req = new AlibabaWdkMarketingItemdiscountCreateactivityRequest();
      AlibabaWdkMarketingItemdiscountCreateactivityRequest.ItemDiscountActivityRequest actReq = new AlibabaWdkMarketingItemdiscountCreateactivityRequest.ItemDiscountActivityRequest();

      actReq.setTerminals(taoXDService.getTerminals(data));

      // 设置OutActid
      actReq.setOutActId(taoXDService.setMainEventOutActId(data));

      actReq.setShopIds(taoXDService.getToTaoBaoShops(data));

      DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // 开始时间
      Date sdate = sdf.parse(data.getEvtMainBean().getSta_date() + " 00:00:00");
      Date today = DateUtils.gettoday();
      // An event that has already started is moved to start today. For example, a start date two
      // days ago becomes today's value, so the activity does not begin in the past.
      if (sdate.compareTo(today) < 0) {
         // 如果开始日期小于当天的日期,则取当天
         sdate = today;
      }
      actReq.setStartTime(sdate.getTime());

      // The end date gets the time 23:59:59 added, so the last day of the event is covered in
      // full.
      Date endDate = sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59");
      actReq.setEndTime(endDate.getTime() - 1);

      // 优惠方式
      actReq.setDiscountType(
            taoXDService.getDisType(data.getEvtScopeItemBeans().get(0).getPrcmode()));

      // 描述
      String memo = data.getEvtMainBean().getEname();
      // A missing name falls back to the fixed label. A longer name is cut to its first 30
      // characters, so a 45-character name keeps characters 0 to 29.
      if (null == memo) {
         memo = "商品直降";
      } else if (memo.length() > 30) {
         memo = memo.substring(0, 30);
      }

      actReq.setDescription(memo);
      // The activity name is always this fixed label; only the description carries the event's own
      // name.
      actReq.setActivityName("商品直降");

      // 限制参与用户
      actReq.setMemberLimit(taoXDService.getCustLimit(data));

      actReq.setCoverBefore(false);

      actReq.setPriorityValue(taoXDService.getActPriority(data));

      // 星期
      actReq.setPeriodConfig(taoXDService.getPeriodConfig(data));

      req.setParam(actReq);

      return req;
   }

   @Override
   public ExecReturn execStep(Task task) {
      DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
      // The end date, with 23:59:59 added, is compared with today. If it is earlier, the step ends
      // with ServiceException 100001 before any request is built or sent.
      try {
         // 结束日期已过,则不同步活动信息
         if (sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59").compareTo(DateUtils.gettoday()) < 0) {
            throw new ServiceException("100001", "活动单[{0}]已经过期，不进行同步", new Object[] { data.getEvtMainBean().getBillid() });
         }
      } catch (ParseException e1) {
         e1.printStackTrace();

      }

      AlibabaWdkMarketingItemdiscountCreateactivityRequest req = null;

      try {
         // If conversion fails, the step fails with its cause and no call is made.
         req = convertToWdkRequest(data);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      System.out.println("\n\n\n\n\n"
            + JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd",
            new SerializerFeature[] { SerializerFeature.WriteDateUseDateFormat }));

      AlibabaWdkMarketingItemdiscountCreateactivityResponse res;

      try {
         // Any exception from the remote call is logged and then thrown again as ServiceException
         // 70013 carrying its message.
         res = WdkCall.call(req);
         System.out.println(res.getBody());
      } catch (Exception e) {
         ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", new Object[] { e.getMessage() });
         throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]",
               new Object[] { e.getMessage() });
      }

      AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult mktRes = res.getResult();
      // A response with no result fails with 70011. A result that is not successful fails with
      // 70012 and passes on the remote error code and message.
      if (null == mktRes) {
         throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回数据", new Object[] {});
      }
      if (!mktRes.getSuccess()) {
         ServiceLogs.errLog("wdkCall", null, "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",
               new Object[] { mktRes.getErrorCode(), mktRes.getMessage() });
         throw new ServiceException("70012", "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",
               new Object[] { mktRes.getErrorCode(), mktRes.getMessage() });
      }

      // 更新数据,并设置结果
      task.setOthers_billno(String.valueOf(mktRes.getData()));

      // Names others_billno, the field set on the task just above, as the one to update.
      ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
      rtn.setResult(mktRes);

      // Runs before the test record is saved, so an empty activity id fails the step with 70011
      // and nothing reaches txdTestService.
      insPublishBillno(task, mktRes);

      // Saves the request as JSON with dates in yyyy-MM-dd form, together with the remote activity
      // id and the event's eid.
      txdTestService.saveTxdTestBean(
            JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd",
                  new SerializerFeature[] { SerializerFeature.WriteDateUseDateFormat }),
            String.valueOf(mktRes.getData()), data.getEvtMainBean().getEid());
      return rtn;
   }

   /**
    * Links the task's bill number, its source bill number, the remote activity id and the channel
    * value for the task's enterprise. WdkEventDiscountDeleteHandle reads this store by source bill
    * number to find the ids to cancel.
    */
   private void insPublishBillno(Task task,
         AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult mktRes) {
      // insert 发布结果数据
      String publishBillno = Objects.toString(mktRes.getData(), null);
      // A null id stays null, so this check rejects it.
      if (StringUtils.isEmpty(publishBillno)) {
         throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号", new Object[] {});
      }
      PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
            SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
      pbillno.setEnt_id(task.getEnt_id());
      // getStorageOperations comes from BaseController; that is the storage this record is written
      // to.
      PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
   }

   @Override
   public Object getTaskDataByTaskInfo(Task task) {
      return null;
   }

   @Override
   public List<Task> createSubTask(Task task) {
      EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);

      // 开始拆分
      List<EventItemDto> listHead = taoXDService.splitItem(head);

      List<Task> subTaskList = new ArrayList<>();
      for (EventItemDto thishead : listHead) {
         Task subTask = newSubTask(task, thishead);
         subTaskList.add(subTask);
      }
      return subTaskList;
   }

   public Task newSubTask(Task task, EventItemDto thisHead) {
      // The child's bill number is the scope item's bill id and sequence number joined by an
      // underscore; for example, bill id "A1" with seqno 3 gives "A1_3".
      String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_"
            + thisHead.getEvtScopeItemBean().getSeqno();
      return this.newSubTask(task, newBillno, thisHead);
   }

   @Override
   public String getTaskType() {
      return SysParaWdk.EVENT_PUBLISH.WDK_ITEMDISCOUNT_CREATE_ITEM.getStr();
   }

   @Override
   public String getNextTaskType() {
      return SysParaWdk.EVENT_PUBLISH.WDK_ITEMDISCOUNT_SEND_ITEM.getStr();
   }

   @Override
   public String getTaskGroup() {
      return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
   }

   @Override
   public void onComplete(Task task) {
   }
}
