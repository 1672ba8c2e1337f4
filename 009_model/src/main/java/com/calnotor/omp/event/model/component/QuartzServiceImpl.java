/*
 * Runs scheduled maintenance for the ent_id in default_ent_id: tag dependency sync, then model
 * archiving, then clearing of expired models. Each step runs only when its switch is "Y" in any
 * letter case. The static isQuartzRun flag is shared by all instances, so a call made during a run
 * returns at once. The finally block clears the flag even when a step throws.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;

public class QuartzServiceImpl extends BasicComponent {
	
    long default_ent_id;
   
    public long getDefault_ent_id() {
		return default_ent_id;
	}

	public void setDefault_ent_id(long default_ent_id) {
		this.default_ent_id = default_ent_id;
	}

	static boolean isQuartzRun;
	
	//活动标签依赖处理
    private String syncTagRely = "N";
    public static boolean isQuartzRun() {
		return isQuartzRun;
	}

	public static void setQuartzRun(boolean isQuartzRun) {
		QuartzServiceImpl.isQuartzRun = isQuartzRun;
	}

	public String getSyncTagRely() {
		return syncTagRely;
	}

	public void setSyncTagRely(String syncTagRely) {
		this.syncTagRely = syncTagRely;
	}

	public String getMoveToHis() {
		return moveToHis;
	}

	public void setMoveToHis(String moveToHis) {
		this.moveToHis = moveToHis;
	}

	public String getClearModel() {
		return clearModel;
	}

	public void setClearModel(String clearModel) {
		this.clearModel = clearModel;
	}

	//是否执行模型归档到历史表
    private String moveToHis = "N";
    private String clearModel = "N";
	
	/**
	 * A step that throws skips the later steps, and the exception propagates after the flag is
	 * reset.
	 */
	public void quartzRun() throws Exception {
		if(isQuartzRun) {
			return;
		}
		try {
			isQuartzRun = true;
		    // The session carries only the configured ent_id, and the tag sync gets an empty
		    // parameter object.
		    ServiceSession session = new ServiceSession();
		    session.setEnt_id(default_ent_id);
		    //标签依赖处理
		    if(syncTagRely.equalsIgnoreCase("Y")) {
		    	JSONObject jsonparam = new JSONObject();
		    	TagRelyServiceImpl.getInstance().synctagrely(session, jsonparam);
		    } 
		    //模型归档
		    if(moveToHis.equalsIgnoreCase("Y")) {
		    	ModelMaintServiceImpl.getInstance().MoveToHis();
		    }
		    //清理过期模型
		    if(clearModel.equalsIgnoreCase("Y")) {
		    	ModelMaintServiceImpl.getInstance().ClearModel();
		    }
		    
		}finally {
			 isQuartzRun = false;
		}
		
	}
	
}
