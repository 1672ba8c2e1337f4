/*
 * Runs the last step of the gift flow and attaches SKUs and gift SKUs to the promotion made in the
 * create step. It reads the promotion id from others_billno and splits the event into items. It
 * loads each item's gift ladders and builds one LspSku per item. It then posts a single
 * CreatePromotionSku to "/singleGift/createPromotionGiftSku". getNextTaskType returns null, so the
 * chain ends here.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullGift;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.CreatePromotionSku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspGiftSku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspSku;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("rawtypes")
@Component("jd.fullGIft.senditem")
public class JdFullGIftSendItemHandleImpl extends BaseController implements TaskExecuter {

	@Autowired
	ITxdTestService txdTestService;
	@Autowired
	ITaoXDService taoXDService;
	@Autowired
	IJdService jdService;
	@Autowired
	IEventService eventService;

	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		String val =task.getOthers_billno();
		CreatePromotionSku c=new CreatePromotionSku();
		// others_billno must be numeric; parseLong sits outside the try blocks, so a bad value
		// throws straight out.
		c.setInfoId(Long.parseLong(val));
		List<LspGiftSku>giftSkus=new ArrayList<LspGiftSku>();
		List<LspSku>skus=new ArrayList<LspSku>();
		try{
			boolean addLspGiftSku=false;
			List<EventItemDto> listHead= eventService.splitItem(data);
			for(EventItemDto thishead:listHead) {
				// The ladder list and the gift list are read by the same index i, so the gift list
				// must be at least as long as the ladder list.
				thishead= eventService.listGiftLadder(thishead);
				List<EvtPolicyLadderBean> ladderBeans= thishead.getEvtPolicyLadderBeanList();
				LspSku lspSku=new LspSku();
				lspSku.setOutSkuId(thishead.getEvtScopeItemBean().getGoods_code());
				lspSku.setPromotionPrice(WdkUtils.convertYunToFen(thishead.getEvtScopeItemBean().getPoplsj()).intValue());
				for(int i=0;i<ladderBeans.size();i++) {
					LspGiftSku lspGiftSku=new LspGiftSku();
					EvtPolicyLadderBean l=ladderBeans.get(i);
				    EvtResultGiftBean g=thishead.getEvtResultGiftBeanList().get(i);
					lspGiftSku.setGiftCount((int)g.getGiftsl());
					lspGiftSku.setOutSkuId(g.getGoods_code());
					// Gift SKUs are gathered only while the first item is processed, so every item
					// shares the first item's gifts.
					if(false==addLspGiftSku) {
					giftSkus.add(lspGiftSku);
					}
					// This is overwritten on each ladder, so the last one wins; for example,
					// ladders with condsl 2 and then 5 leave 5.
					lspSku.setGiftRuleCount((int)l.getCondsl());
				}
				// Setting this after the ladder loop is what limits gift collection to the first
				// item.
				addLspGiftSku=true;
		    // If setChannel fails, the error is printed and the SKU is still added as it was
		    // before the call.
		    try {
			    lspSku= jdService.setChannel(thishead.getEvtScopeItemBean(),data,lspSku);	
		    } catch (Exception e1) {
			e1.printStackTrace();}	
			skus.add(lspSku);
			}
			c.setSkus(skus);
			c.setGiftSkus(giftSkus);
		}catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e);}
		try {
		JdCall.callSendSku(c,"/singleGift/createPromotionGiftSku");} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The test record uses the first scope item's goods code, so an empty scope list throws
		// here after the remote call.
		String goodCode = data.getEvtScopeItemBeans().get(0).getGoods_code();
		txdTestService.saveTxdTestBean(goodCode,val,data.getEvtMainBean().getEid());
		// Reports success only when the remote call completed without throwing.
		return ExecReturn.newSimpleSuccRtn();
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		return new ArrayList<Task>();
	}

	@Override
	public String getTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLGIFT_SEND_ITEM.getStr();
	}
	@Override
	public void onComplete(Task task) {

	}

	@Override
	public String getNextTaskType() {
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	
}
