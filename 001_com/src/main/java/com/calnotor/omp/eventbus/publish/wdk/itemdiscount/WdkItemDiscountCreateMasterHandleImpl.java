/*
 * Splits an activity into one head per distinct price mode among its detail rows. When the head
 * has several date rows, each price mode is split again into one head per date row. createSubTask
 * turns every head into a sub-task, and the item handler picks these up as the next task type.
 * execStep reports success without doing any work, so all the work happens in the sub-tasks.
 */
package com.calnotor.omp.eventbus.publish.wdk.itemdiscount;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.eventbus.event.PopEventDateBean;
import com.calnotor.omp.eventbus.event.PopEventDetailBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 淘鲜达::商品直降::创建Master任务实现类
 * 按价格方式和活动时段将活动拆分为多个子任务
 */
@Component("wdk.itemdiscount.createmaster")
public class WdkItemDiscountCreateMasterHandleImpl implements TaskExecuter {

    /**
     * 获取操作句柄
     */
    public FMybatisTemplate getFMybatisTemplate(String sopName) {
        // Looks the named template up in the Spring context on every call.
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }


    /**
     * 查询活动明细中出现的 prcmode 列表
     */
    private List<String> getPrcModeList(PopEventHeadBean head) {
        // Unlike the item handler, the query does not filter by prcmode, so it returns every
        // detail row of the bill.
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");
        Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id())
                .and("billno").is(head.getBillno());
        Query query = new Query(criteria);
        List<PopEventDetailBean> r = fmyt.select(query, PopEventDetailBean.class);
        List<String> rtn = new ArrayList<>();
        // A null result yields an empty list, which means no sub-tasks.
        if (null == r) {
            return rtn;
        }
        for (PopEventDetailBean det : r) {
            // Each row is converted to a JSON map to read prcmode. A row without one contributes
            // the string "null".
            Object m = JSON.toJSON(det);
            if (m instanceof Map) {
                String prcmode = String.valueOf(((Map) m).get("prcmode"));
                // Removes duplicates and keeps first-seen order. Rows with prcmode 1, 2, 1 give
                // [1, 2].
                if (!rtn.contains(prcmode)) {
                    rtn.add(prcmode);
                }
            }
        }
        return rtn;
    }


    /**
     * 按 prcmode 拆分活动,有多个活动时段时每个时段再单独拆分
     */
    public List<PopEventHeadBean> splitActivity(PopEventHeadBean head) {
        List<PopEventHeadBean> rtn = new ArrayList<>();
        List<String> prcModeList = getPrcModeList(head);
        for (String prcMode : prcModeList) {
            // Two price modes and three date rows give six heads. With zero or one date row, the
            // same two price modes give two heads.
            if (null != head.getPopeventdatedet() && head.getPopeventdatedet().size() > 1) {
                for (PopEventDateBean det : head.getPopeventdatedet()) {
                    PopEventHeadBean thisHead = head.clone();
                    thisHead.setPrcmode(prcMode);
                    // Each clone keeps only its own date row, so getPeriodConfig in the item
                    // handler reads that row as the first.
                    thisHead.getPopeventdatedet().clear();
                    thisHead.getPopeventdatedet().add(det);
                    rtn.add(thisHead);
                }
            } else {
                PopEventHeadBean thisHead = head.clone();
                thisHead.setPrcmode(prcMode);
                rtn.add(thisHead);
            }
        }
        return rtn;
    }

    public Task newSubTask(Task task, PopEventHeadBean thisHead) {
        // Uses the parent task's type. Type M, billno B01, prcmode 2 and date rowno 3 give
        // M-B01-2-3.
        String newBillno = task.getTask_type() + "-" + thisHead.getBillno()
                + "-" + thisHead.getPrcmode();
        // The rowno suffix is added only when the head has date rows.
        if (null != thisHead.getPopeventdatedet() && thisHead.getPopeventdatedet().size() > 0) {
            newBillno += "-" + thisHead.getPopeventdatedet().get(0).getRowno();
        }
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public ExecReturn execStep(Task task) {
        // Succeeds at once; the publishing happens in the sub-tasks this creates.
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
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
        return SysPara.ACTIVITY_PUBLISH.WDK_ITEMDISCOUNT_CREATE_MASTER.getStr();
    }

    @Override
    public String getNextTaskType() {
        // The sub-tasks created here run as item tasks.
        return SysPara.ACTIVITY_PUBLISH.WDK_ITEMDISCOUNT_CREATE_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }


}
