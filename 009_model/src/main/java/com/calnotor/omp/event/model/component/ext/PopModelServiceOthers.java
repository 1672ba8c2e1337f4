/*
 * Builds a promotion event from a JSON request, fills defaults on each scope item, and writes it
 * through PopModelServiceImpl.doNormalDisc under a fixed define code, returning the new id. The
 * session and parameters are checked first, and the define is loaded before the event is built.
 * Every failure after that point becomes a 10000 response, and the transaction is marked for
 * rollback.
 */
package com.calnotor.omp.event.model.component.ext;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.model.component.PopDefineServiceImpl;
import com.calnotor.omp.event.model.component.PopModelServiceBase;
import com.calnotor.omp.event.model.component.PopModelServiceImpl;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("calnotor.omp.event.popmodel.others")
public class PopModelServiceOthers extends PopModelServiceBase{

	public static PopModelServiceOthers getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.others", PopModelServiceOthers.class);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse paywhitelist(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// Spring's StringUtils.isEmpty is true only for null or an empty string, so a JSONObject
		// passes unless it is null.
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误", new Object[] {});
		}
		try {
			//检查主档信息
			PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6002214");
			DataUtils.checkNull(popDefine, "globpopdefine");
				
			//从jsonparam创建eventbase
			EvtMainBean event = createBeanFromJSON(session, jsonparam) ;
			
			DataUtils.checkNull(event.getBilltype(), "billtype");
			//映射到促销表中
			event.setYhcode(event.getBilltype());
			//检查常用内容
			if(!StringUtils.isEmpty(event.getItems())){
				for(int i=0; i<event.getItems().size(); i++){
					EvtScopeItemBean item = event.getItems().get(i);
					//布尔逻辑或
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					//影响条件汇总值逻辑或
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
					//商品组号
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(),0));
					//商品编码类型
					item.setCodemode(DataUtils.nvl(item.getCodemode(),"0000000001"));
					//是否参与叠加活动
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(),"Y"));
					//最大折扣率
					item.setPopmax(DataUtils.nvl(item.getPopmax(),0.0));		
					//默认按原价
					item.setPrcmode("1");
					
					// This check runs after the defaults are set, so a missing goods code on item
					// three still leaves items one and two altered in memory when the exception is
					// thrown.
					DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
					
				}
			}
			
			//同步写入促销表
			long eid = PopModelServiceImpl.getInstance().doNormalDisc(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
		} catch (Exception e) {
			e.printStackTrace() ;
			// The exception is caught and a normal response is returned, so without this call the
			// surrounding transaction would commit whatever doNormalDisc had already written.
			markRollbackOnly();
			return  ServiceResponse.buildFailure(session, "10000", e.getMessage(), new Object[]{}) ;
		}
	}
}
