/*
 * Runs the coupon creation step of the task flow. It turns the task data into an EventDto, builds
 * a coupon through mtService and posts it to "/act/instore/coupon/batchsave" via MtCall. The
 * item_id of the first success entry becomes the task's external bill number. It then stores a
 * publish record that links the task to that id and saves the coupon JSON through txdTestService.
 * Every failure inside the try ends as ServiceException 70013, and the step creates no subtasks
 * and names no next task type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtCoupon;
import com.calnotor.omp.eventbus.rewrite.service.IMtService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.MtCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("mt.coupon.create")
public class MtCouponCreateHandleImpl extends BaseController implements TaskExecuter {
	
    @Autowired
    ITxdTestService txdTestService;
    
    @Autowired
    IMtService mtService;
    
    @Override
    public ExecReturn execStep(Task task) {
    	// The conversion runs before the try, so a failure here escapes without the 70013
    	// wrapping.
    	EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
    	try {
	    	MtCoupon mtCoupon = mtService.setCoupon(data);
	    	JSONObject jsonObject = MtCall.call(mtCoupon, "/act/instore/coupon/batchsave");
	    	// Only the first success_msg entry is read. If item_id is absent, String.valueOf gives
	    	// the text "null". insPublishBillno then throws 70011 for that same case, and the
	    	// catch turns it into 70013. An empty or missing success_msg also ends in 70013.
	    	String pubBillno = String.valueOf(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"));
	    	task.setOthers_billno(pubBillno);
	    	// The field name passed here, others_billno, matches the value set on the task just
	    	// above.
	    	ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
	    	rtn.setResult(jsonObject);
	    	
	    	//2.落地一份推送记录
	    	insPublishBillno(task, jsonObject);
	    	// This runs only after the publish record is saved. The coupon is serialized with
	    	// dates as yyyy-MM-dd and stored with pubBillno and the event's eid.
	    	txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(mtCoupon, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
	    	return rtn;
    	}catch(Exception e) {
    		e.printStackTrace();
    		// Every exception is logged and rewrapped as 70013, including the 70011 thrown by
    		// insPublishBillno, so callers see only the message text of the inner error.
    		ServiceLogs.errLog("wdkCall", e, "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
        }
    }
    
    /**
     * 发布单据与美团单号ID记录
     * 
     * @param task
     * @param jsonObject
     */
    private void insPublishBillno(Task task, JSONObject jsonObject) {
        // A missing item_id stays null, so the empty check below rejects it.
        String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
        // The 70011 raised here is caught in execStep and rethrown as 70013.
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用美团创建活动接口失败，没有返回美团业务单号");
        }
        // The record holds the task bill number, its source bill number, the external id and the
        // MT channel value for the task's enterprise. MtCouponDeleteHandle later reads this record
        // back to find what to delete.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
            SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }
    
    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        List<Task> subTaskList = new ArrayList<Task>();
        
        return subTaskList;
    }

    /**
     * The bill number built here has the form billid_seqno, for example "P1_4". createSubTask
     * returns an empty list and does not call this method.
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
    	  String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
          return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_COUPON_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

	@Override
	public void onComplete(Task task) {
		
	}

}
