package com.calnotor.taskflow.entity;

/**
 * What a successful step gives back (a failing step throws): the task fields it changed, which the
 * flow writes to the stored task, and the outside platform's answer, stored with it as JSON.
 */
public class ExecReturn {

	private final String uptFields;
	/**
	 * Not final: set after the return is built and stored as JSON text in column result.
	 */
	private Object result;

	/**
	 * Private: instances come only from the two factory methods.
	 */
	private ExecReturn(String uptFields) {
		this.uptFields = uptFields;
	}

	public static ExecReturn newSimpleSuccRtn() {
		// No changed fields: finish() writes only status, errmsg and result.
		return new ExecReturn(null);
	}

	/** uptFields: the changed task fields, comma separated (e.g. "others_billno"). */
	public static ExecReturn newSuccAndUptRtn(String uptFields) {
		return new ExecReturn(uptFields);
	}

	public String getUptFields() {
		return uptFields;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
