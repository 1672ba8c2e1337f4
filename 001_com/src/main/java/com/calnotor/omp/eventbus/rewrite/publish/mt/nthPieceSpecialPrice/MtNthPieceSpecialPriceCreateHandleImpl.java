/*
 * Runs the create step of an MT nth-piece discount publish. It turns the task's event data into a
 * discount request through mtService and posts it to "/act/nth/discount/save" through MtCall. It
 * then reads item_id from the first success_msg entry as the channel bill number. That number is
 * stored on the task and in the publish-billno table, and the request itself is saved as JSON
 * through txdTestService. Any failure on this path is logged and rethrown as ServiceException
 * 70013. Because its next task type is null, this is the final step of the chain.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.nthPieceSpecialPrice;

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
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthPieceSpecialPrice;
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

@Component("mt.nthPieceSpecialPrice.create")
public class MtNthPieceSpecialPriceCreateHandleImpl extends BaseController implements TaskExecuter  {

	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
    IMtService mtService;

	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		 try {
			  // 保存美团活动
				MtNthPieceSpecialPrice mtNthPieceSpecialPrice = mtService.setNthDto(data);
				 JSONObject jsonObject = MtCall.call(mtNthPieceSpecialPrice, "/act/nth/discount/save");
				//保存给美团的业务单号
				String pubBillno = String.valueOf(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"));
				task.setOthers_billno(pubBillno);
				// The return value names the others_billno field that was just set on the task, so
				// that this field is updated along with the success status.
				ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
				rtn.setResult(jsonObject);
				// 记录发布美团返回的业务单号
				insPublishBillno(task, jsonObject);
				// 发布明细落库
				txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(mtNthPieceSpecialPrice, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
	            return rtn;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	ServiceLogs.errLog("wdkCall", e,"调用美团创建活动接口错误，错误信息[{0}]",
	        	new Object[] { e.getMessage() });
	            throw new ServiceException("70013","调用美团创建活动接口错误，错误信息[{0}]",
	            	new Object[] { e.getMessage() });
	        }
	}
	
	/**
	 * 记录美团返回的业务单号到发布单号表
	 * @param task
	 * @param jsonObject
	 */
	private void insPublishBillno(Task task,JSONObject jsonObject) {
		// A missing item_id stays null, so the empty check below rejects it.
		String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
		if(StringUtils.isEmpty(publishBillno))
			throw new ServiceException("70011","调用美团创建活动接口失败，没有返回美团业务单号");
		// The record links the task bill number, the source bill number and the channel bill
		// number, tagged with the MT channel value for this enterprise. The delete handler later
		// finds it by the source or channel bill number.
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(),pbillno);
    }
	@Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
    	return new ArrayList<Task>();
    }

    /**
     * Builds the sub-bill number as "<billid>_<seqno>" from the scope item; for example, billid
     * 1001 with seqno 3 gives "1001_3".
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead){
        String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
    	return newSubTask(task, newBillno, head);
    }
    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_NTHPIECESPECIALPRICE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    	
    }
    
}
