/*
 * Turns one price mode of an activity into one create-activity call on the WDK item-discount API
 * per detail row. createSubTask reads the task data into a PopEventHeadBean and splitActivity
 * loads that head's detail rows from the ompwork storage. newSubTask then wraps each row in its
 * own sub-task. execStep runs for each sub-task: it rejects expired activities, builds the request
 * with convertToWdkRequest and its getters, and calls WdkCall. The returned activity id is written
 * to the task as others_billno and saved through PublishDataStore. The next task type after this
 * one is the send-item step.
 */
package com.calnotor.omp.eventbus.publish.wdk.itemdiscount;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.event.BillMktBean;
import com.calnotor.omp.eventbus.event.PopEventDateBean;
import com.calnotor.omp.eventbus.event.PopEventDetailBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.publish.wdk.WdkUtils;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountCreateactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountCreateactivityResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered under this bean name; the master handler names this step as its next task type.
 */
@Component("wdk.itemdiscount.createitem")
public class WdkItemDiscountCreateItemHandleImpl implements TaskExecuter {

    /**
     * Looks the named template up in the Spring context on every call, with no caching.
     */
    public FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    /**
     * 按活动明细拆分(每条明细一个任务)
     */
    public List<PopEventHeadBean> splitActivity(PopEventHeadBean head) {
        // Only detail rows with this head's ent_id, billno and prcmode are selected, so each
        // sub-task covers one price mode. No matching rows gives an empty list and no sub-tasks.
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");
        Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id())
                .and("billno").is(head.getBillno())
                .and("prcmode").is(head.getPrcmode());
        Query query = new Query(criteria);
        List<PopEventDetailBean> listdet = fmyt.select(query, PopEventDetailBean.class);
        List<PopEventHeadBean> headList = new ArrayList<>(listdet.size());
        for (PopEventDetailBean det : listdet) {
            headList.add(newHead(head, det));
        }
        return headList;
    }

    /**
     * Sets the detail on a clone rather than on head, so the list holds one head per detail row.
     */
    private PopEventHeadBean newHead(PopEventHeadBean head, PopEventDetailBean det) {
        PopEventHeadBean thisHead = head.clone();
        thisHead.setPopeventdetail(det);
        return thisHead;
    }

    public Task newSubTask(Task parentTask, PopEventHeadBean thisHead) {
        PopEventDetailBean det = thisHead.getPopeventdetail();
        // Prefixed with this executor's own task type. Task type T, billno B01, prcmode 2 and
        // rowno 5 give T-B01-2-5.
        String newBillno = getTaskType() + "-" + thisHead.getBillno()
                + "-" + thisHead.getPrcmode();
        newBillno += "-" + det.getRowno();
        return newSubTask(parentTask, newBillno, thisHead);
    }

    /**
     * 将 PopEventHeadBean 转换为WDK需要的 AlibabaWdkMarketingItemdiscountCreateactivityRequest
     *
     * @param data 活动
     * @return WDK创建活动请求
     */
    private AlibabaWdkMarketingItemdiscountCreateactivityRequest convertToWdkRequest(PopEventHeadBean data) {
        // Fills every field of the request from one head, which carries a single detail and at
        // most one date row.
        AlibabaWdkMarketingItemdiscountCreateactivityRequest req = new AlibabaWdkMarketingItemdiscountCreateactivityRequest();
        AlibabaWdkMarketingItemdiscountCreateactivityRequest.ItemDiscountActivityRequest actReq = new AlibabaWdkMarketingItemdiscountCreateactivityRequest.ItemDiscountActivityRequest();
        actReq.setTerminals(getTerminals(data));
        actReq.setOutActId(data.getBillno());
        actReq.setShopIds(getShopIds(data));
        // 处理生效日期
        Date sdate = data.getSdate();
        Date today = DateUtils.gettoday();
        // A start date earlier than DateUtils.gettoday() is moved up to that value, so the
        // activity never starts in the past.
        if (sdate.compareTo(today) < 0) {
            sdate = today;
        }
        actReq.setStartTime(sdate.getTime());
        // Takes the start of the day after edate and subtracts 1 ms. For an edate at midnight this
        // is the last millisecond of that day, so the end day is included.
        Date endDate = DateUtils.addDays(data.getEdate(), 1);
        actReq.setEndTime(endDate.getTime() - 1L);
        actReq.setDiscountType(getDisType(data.getPrcmode()));
        String memo = data.getMemo();
        // A null memo falls back to the activity name. A memo of 45 characters is cut to its first
        // 30.
        if (null == memo) {
            memo = "商品直降";
        } else {
            if (memo.length() > 30) {
                memo = memo.substring(0, 30);
            }
        }
        actReq.setDescription(memo);
        actReq.setActivityName("商品直降");
        actReq.setMemberLimit(getCustLimit(data));
        actReq.setCoverBefore(false);
        // Priority is the audit time in epoch milliseconds, so a later-audited activity gets a
        // larger value.
        actReq.setPriorityValue(getActPriority(data));
        actReq.setPeriodConfig(getPeriodConfig(data));
        req.setParam(actReq);
        return req;
    }

    /**
     * Builds the weekday list and the daily time window for the request. Weekdays are numbered 1
     * for Sunday through 7 for Saturday.
     */
    private AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig getPeriodConfig(PopEventHeadBean data) {
        List<PopEventDateBean> datedets = data.getPopeventdatedet();
        AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig config = new AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig();

        List<Long> weekdays = new ArrayList<>();
        List<String> everyDayPeriods = new ArrayList<>();

        // Without date rows the activity runs all seven days, all day.
        if (null == datedets || datedets.isEmpty()) {
            weekdays.add(1L);
            weekdays.add(2L);
            weekdays.add(3L);
            weekdays.add(4L);
            weekdays.add(5L);
            weekdays.add(6L);
            weekdays.add(7L);
            everyDayPeriods.add("00:00:00_23:59:59");
        } else {
            // Only the first date row is read. The master handler splits heads so that a head
            // holding several rows becomes one head per row.
            PopEventDateBean eventDate = data.getPopeventdatedet().get(0);
            // Only Y in either case turns a day on. Any other value leaves that day out.
            if (eventDate.getPopsun().equalsIgnoreCase("Y")) {
                weekdays.add(1L);
            }
            if (eventDate.getPopmon().equalsIgnoreCase("Y")) {
                weekdays.add(2L);
            }
            if (eventDate.getPoptue().equalsIgnoreCase("Y")) {
                weekdays.add(3L);
            }
            if (eventDate.getPopwed().equalsIgnoreCase("Y")) {
                weekdays.add(4L);
            }
            if (eventDate.getPopthu().equalsIgnoreCase("Y")) {
                weekdays.add(5L);
            }
            if (eventDate.getPopfri().equalsIgnoreCase("Y")) {
                weekdays.add(6L);
            }
            if (eventDate.getPopsat().equalsIgnoreCase("Y")) {
                weekdays.add(7L);
            }
            // Seconds are appended to each end. popstime 08:00 and popetime 21:30 give
            // 08:00:00_21:30:59.
            everyDayPeriods.add(eventDate.getPopstime() + ":00_" + eventDate.getPopetime() + ":59");
        }
        config.setWeekdays(weekdays);
        config.setEveryDayPeriods(everyDayPeriods);
        return config;
    }

    /**
     * 活动优先级,取审核时间
     */
    private Long getActPriority(PopEventHeadBean data) {
        return data.getAuditdate().getTime();
    }

    /**
     * 会员限制,非会员活动为-1
     */
    private Long getCustLimit(PopEventHeadBean data) {
        return -1L;
    }

    /**
     * 根据我方折扣方式获取WDK的折扣方式
     */
    private String getDisType(String prcmode) {
        // Picks the enum constant named PRCMODE_ plus the price mode, e.g. PRCMODE_2. A price mode
        // with no such constant makes valueOf throw IllegalArgumentException, which fails the
        // step.
        SysPara.WDK_PARA para = SysPara.WDK_PARA.valueOf("PRCMODE_" + prcmode);
        return para.getVal(0L);
    }

    /**
     * 获取可用渠道参数
     */
    private List<Long> getTerminals(PopEventHeadBean data) {
        // Always returns terminals 1 and 2, whatever the data holds.
        List<Long> rtn = new ArrayList<>();
        rtn.add(1L);
        rtn.add(2L);
        return rtn;
    }

    /**
     * 获取应用门店(ShopId)
     */
    private List<String> getShopIds(PopEventHeadBean data) {
        List<BillMktBean> mktList = data.getBillmktdetail();
        List<String> rtn = new ArrayList<>(mktList.size());
        // Each bill store is mapped to its WDK shop id. A store without a mapping is logged and
        // skipped, so the list can be shorter than the bill's store list, or empty.
        for (BillMktBean mkt : mktList) {
            String wdkMkt = WdkUtils.getWdkMkt(data.getEnt_id(), mkt.getMktid());
            if (null == wdkMkt) {
                ServiceLogs.debuglog("WDK_ITEMDISCOUNT_CREATEITEM", "没有找到门店" + mkt.getMktid() + "对应的淘鲜达门店信息,请在表wdk_mkt_list中维护对应信息", 0L);
                continue;
            }
            rtn.add(wdkMkt);
        }
        return rtn;
    }

    @Override
    public ExecReturn execStep(Task task) {
        // The task data holds one split head from createSubTask.
        PopEventHeadBean data = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
        // 检查是否已经过期,如果过期则直接异常
        if (data.getEdate().compareTo(DateUtils.gettoday()) < 0) {
            throw new ServiceException("100001", "活动单[{0}]已经过期，不进行同步", data.getBillno());
        }
        // 将我方的活动转换为WDK的活动
        AlibabaWdkMarketingItemdiscountCreateactivityRequest req = convertToWdkRequest(data);
        System.out.println("\n\n\n\n\n" + JSON.toJSONString(req));
        AlibabaWdkMarketingItemdiscountCreateactivityResponse res;
        // 调用
        try {
            // Any exception from the call is logged and rethrown as ServiceException 70013.
            res = WdkCall.call(req);
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
        }
        // 处理结果
        AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult mktRes = res.getResult();
        // A missing result is reported as 70011. A result that is not successful is reported as
        // 70012, with the remote error code and message.
        if (null == mktRes) {
            throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回数据");
        }
        if (!mktRes.getSuccess()) {
            ServiceLogs.errLog("wdkCall", null, "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]", mktRes.getErrorCode(), mktRes.getMessage());
            throw new ServiceException("70012", "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]", mktRes.getErrorCode(), mktRes.getMessage());
        }
        // The remote id is kept on the task as a string. A null id stays null.
        task.setOthers_billno(Objects.toString(mktRes.getData(), null));
        // The return names others_billno, the task field set just above.
        ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
        rtn.setResult(mktRes);
        // Runs after others_billno is set. When the id is empty it throws, so the step fails even
        // though the remote activity was created.
        insPublishBillno(task, mktRes);
        return rtn;
    }

    public FStorageOperations getStorageOperations() {
        // Resolves the storage bean by the name in storageOperation each time.
        return SpringBeanFactory.getBean(getStorageOperation(), FStorageOperations.class);
    }

    /**
     * Bean name used by getStorageOperations. No code here changes it.
     */
    private String storageOperation = "StorageOperation";

    public String getStorageOperation() {
        return storageOperation;
    }

    private void insPublishBillno(Task task, AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult mktRes) {
        // A null id stays null, so it fails the empty check.
        String publishBillno = Objects.toString(mktRes.getData(), null);
        // StringUtils.isEmpty is true for both null and the empty string.
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号");
        }
        // Links this task's billno and source billno to the remote id, under the WDK channel value
        // for the task's enterprise.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(),
                task.getSrc_billno(), publishBillno,
                SysPara.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // Reads the task data, splits it by detail row and builds one sub-task per resulting head.
        PopEventHeadBean head = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
        List<PopEventHeadBean> listHead = splitActivity(head);
        List<Task> subTaskList = new ArrayList<>();
        for (PopEventHeadBean thishead : listHead) {
            Task subTask = newSubTask(task, thishead);
            subTaskList.add(subTask);
        }
        return subTaskList;

    }

    @Override
    public String getTaskType() {
        // Also used as the prefix of each sub-task billno in newSubTask.
        return SysPara.ACTIVITY_PUBLISH.WDK_ITEMDISCOUNT_CREATE_ITEM.getStr();
    }

    @Override
    public String getNextTaskType() {
        // The create chain runs master, then this item step, then send-item.
        return SysPara.ACTIVITY_PUBLISH.WDK_ITEMDISCOUNT_SEND_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }


}
