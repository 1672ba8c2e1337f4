/*
 * Runs one taskflow step that publishes a promotion bill as a WDK buy-gift activity, and splits a
 * bill into per-item sub-tasks. createSubTask turns each scope item, with its gift ladder from
 * eventService, into a sub-task. execStep reads the EventDto from the task data, rejects an
 * expired bill, builds the request with convertToWdkRequest, calls WdkCall and checks the result.
 * On success, the returned activity id is written to the task's others_billno and saved as a
 * publish bill number, and the request is stored through txdTestService.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullGift;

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
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItembuygiftCreateactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingItembuygiftCreateactivityResponse;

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

@Component("wdk.fullGift.create")
public class WdkEventFullGIftCreateHandleImpl extends BaseController implements TaskExecuter {
    // 测试类
    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    ITaoXDService taoXDService;

    @Autowired
    IEventService eventService;

    /**
     * Builds the create request from the bill. Terminals, out activity id, shop ids and member
     * limit come from taoXDService, while the time window and description are derived here. Throws
     * ParseException when a date, with its time appended, does not parse as yyyy-MM-dd HH:mm:ss.
     */
    private AlibabaWdkMarketingItembuygiftCreateactivityRequest convertToWdkRequest(EventDto data) throws Exception {

        AlibabaWdkMarketingItembuygiftCreateactivityRequest req = new AlibabaWdkMarketingItembuygiftCreateactivityRequest();

        AlibabaWdkMarketingItembuygiftCreateactivityRequest.ItemBuyGiftActivity actReq =
                new AlibabaWdkMarketingItembuygiftCreateactivityRequest.ItemBuyGiftActivity();

        actReq.setTerminals(taoXDService.getTerminals(data));

        actReq.setOutActId(taoXDService.setMainEventOutActId(data));

        actReq.setShopIds(taoXDService.getToTaoBaoShops(data));

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date sdate = sdf.parse(data.getEvtMainBean().getSta_date() + " 00:00:00");
        Date today = DateUtils.gettoday();
        // A start date already before DateUtils.gettoday() is moved up to that instant, so a bill
        // that began earlier starts now instead.
        if (sdate.compareTo(today) < 0) {
            sdate = today;
        }
        actReq.setStartTime(sdate.getTime());
        Date endDate = sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59");
        // The end date is parsed as 23:59:59.000 of that day and sent one millisecond earlier, as
        // 23:59:58.999, in epoch milliseconds.
        actReq.setEndTime(endDate.getTime() - 1);// 结束时间减1毫秒
        String memo = data.getEvtMainBean().getEname();
        // The description is the bill name, or 买赠 when the name is null, cut to its first 30
        // characters when longer; a 45-character name keeps characters 0 to 29.
        if (null == memo)
            memo = "买赠";
        else if (memo.length() > 30)
            memo = memo.substring(0, 30);

        actReq.setDescription(memo);
        actReq.setActivityName("买赠");
        actReq.setMemberLimit(taoXDService.getCustLimit(data));

        req.setParam(actReq);

        return req;
    }

    /**
     * Every failure leaves as an exception, so others_billno and the publish bill number are
     * written only after the API has reported success.
     */
    public ExecReturn execStep(Task task) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // step.0 校验活动单结束日期
        try {
            // A bill counts as expired only when the last second of its end date is before
            // DateUtils.gettoday(). An unparseable end date is printed and the check is skipped,
            // so the step goes on.
            Date edate = sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59");

            if (edate.compareTo(DateUtils.gettoday()) < 0)// 如果结束日期小于当前日期，不再同步
                throw new ServiceException("100001", "活动单[{0}]已经过期，不进行同步",
                        data.getEvtMainBean().getBillid());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // step.1 转换来源单据对象为淘鲜达买赠活动对象
        AlibabaWdkMarketingItembuygiftCreateactivityRequest req = null;
        try {
            // Checked exceptions from the conversion, such as an unparseable start date, are
            // rethrown unchecked.
            req = convertToWdkRequest(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        System.out.println("\n\n\n\n\n" + JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd",
                SerializerFeature.WriteDateUseDateFormat));

        // step.2 调用淘鲜达创建买赠活动接口
        AlibabaWdkMarketingItembuygiftCreateactivityResponse res = null;
        try {
            // Client errors are logged and rethrown as 70013. A response with no result gives
            // 70011, and a result with success false gives 70012 carrying the API's error code and
            // message.
            res = WdkCall.call(req);
            System.out.println(res.getBody());

        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
        }

        AlibabaWdkMarketingItembuygiftCreateactivityResponse.MarketResult mktRes = res.getResult();

        if (null == mktRes)

            throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回数据");

        if (!mktRes.getSuccess()) {
            ServiceLogs.errLog("wdkCall", null, "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",
                    mktRes.getErrorCode(), mktRes.getMessage());
            throw new ServiceException("70012", "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",
                    mktRes.getErrorCode(), mktRes.getMessage());
        }

        // 将结果更新回task对象
        task.setOthers_billno(String.valueOf(mktRes.getData()));
        // others_billno is named in the returned value to match the field just set on the task,
        // and the full API result is attached.
        ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
        rtn.setResult(mktRes);

        // 保存淘鲜达业务单号
        insPublishBillno(task, mktRes);

        // 保存发布结果（测试用）
        txdTestService.saveTxdTestBean(
                JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),
                String.valueOf(mktRes.getData()), data.getEvtMainBean().getEid());

        return rtn;
    }

    /**
     * Stores the task's bill number, source bill number and returned activity id under the WDK
     * publish channel for the task's enterprise. It throws 70011 when no id came back, which also
     * stops execStep before the test record is saved.
     */
    private void insPublishBillno(Task task,AlibabaWdkMarketingItembuygiftCreateactivityResponse.MarketResult mktRes) {
        // A missing id stays null, so the empty check below rejects it.
        String publishBillno = Objects.toString(mktRes.getData(), null);

        if (StringUtils.isEmpty(publishBillno))

            throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号");

        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(),
                publishBillno, SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }

    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    /**
     * Each EventItemDto from splitItem gets its gift ladder filled by eventService and becomes one
     * sub-task; an empty split yields an empty list.
     */
    public List<Task> createSubTask(Task task) {

        // 将单据拆分开，每个明细拆成一个head
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventItemDto> listHead = taoXDService.splitItem(head);

        // 单据拆分,将头拆成行 一个head一个行
        // 批量添加子任务 创建买赠单据
        List<Task> subTaskList = new ArrayList<Task>();

        // step.2 根据原始task对象，组装新的执行信息
        for (EventItemDto thishead : listHead) {

            // 获取该head的赠送阶梯
            thishead = eventService.listGiftLadder(thishead);
            // 创建子任务
            Task subTask = newSubTask(task, thishead);

            // 将子任务加入任务列表
            subTaskList.add(subTask);
        }
        return subTaskList;

    }


    /**
     * The sub-task bill number joins the scope item's billid and seqno with an underscore, so
     * billid E100 with seqno 2 gives E100_2. That number and the item go to the three-argument
     * newSubTask.
     */
    @SuppressWarnings("static-access")
    public Task newSubTask(Task task, EventItemDto thisHead) {
        // 新流列单据号
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_"
                + thisHead.getEvtScopeItemBean().getSeqno();

        Task subTask = newSubTask(task, newBillno, thisHead);

        return subTask;
    }



    /**
     * Returns the same create-item value that WdkEventFullGIftPublish reports from getTaskType;
     * getNextTaskType names the send-item step.
     */
    public String getTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_FULLGIFT_CREATE_ITEM.getStr();
    }

    public String getNextTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_FULLGIFT_SEND_ITEM.getStr();
    }

    public String getTaskGroup() {
        return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    public void onComplete(Task task) {

    }

}
