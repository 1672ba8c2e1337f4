package com.calnotor.taskflow.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * One step of a task flow: the worker of (task_group, task_type) runs it. ph_key identifies the
 * stored task; billno is the task's own number, src_billno the business bill it comes from,
 * parent_billno the task that created it and others_billno the number the outside platform gave.
 * The data travels as JSON.
 */
public class Task implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ph_key;
	private long ent_id;
	private String billno;
	private String src_billno;
	private String parent_billno;
	private String others_billno;
	private String task_group;
	private String task_type;
	private String isMainTask;
	private int step;
	private int tot_step;
	private Date ph_timestamp;
	/**
	 * Always a JSONObject (or null) so it serialises as a nested object; receiveTask stores it as
	 * text.
	 */
	private JSONObject data;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getSrc_billno() {
		return src_billno;
	}

	public void setSrc_billno(String src_billno) {
		this.src_billno = src_billno;
	}

	public String getParent_billno() {
		return parent_billno;
	}

	public void setParent_billno(String parent_billno) {
		this.parent_billno = parent_billno;
	}

	public String getOthers_billno() {
		return others_billno;
	}

	public void setOthers_billno(String others_billno) {
		this.others_billno = others_billno;
	}

	public String getTask_group() {
		return task_group;
	}

	public void setTask_group(String task_group) {
		this.task_group = task_group;
	}

	public String getTask_type() {
		return task_type;
	}

	public void setTask_type(String task_type) {
		this.task_type = task_type;
	}

	public String getIsMainTask() {
		return isMainTask;
	}

	public void setIsMainTask(String isMainTask) {
		this.isMainTask = isMainTask;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getTot_step() {
		return tot_step;
	}

	public void setTot_step(int tot_step) {
		this.tot_step = tot_step;
	}

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public JSONObject getData() {
		return data;
	}

	/** Keeps a bean or DTO as its JSON object (JSON text is parsed). */
	public void setData(Object data) {
		if (data == null || data instanceof JSONObject) {
			// null clears the data; a JSONObject is kept as the same instance.
			this.data = (JSONObject) data;
		} else if (data instanceof String) {
			// The text must hold a JSON object; parsing fails otherwise.
			this.data = JSON.parseObject((String) data);
		} else {
			// Beans and maps convert to a JSONObject. A value that converts to anything else, such
			// as a list or a number, fails this cast with ClassCastException.
			this.data = (JSONObject) JSON.toJSON(data);
		}
	}
}
